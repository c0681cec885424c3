/*
 * Runs onRun on a background thread and passes its result to onSuccess on the main thread only if
 * the fragment still exists and is added.
 */
package com.obtalin.task;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

public abstract class SimpleBackgroundTask<T> extends AsyncTask<Void, Void, T> {

    /**
     * A weak reference, so a running task does not keep the fragment in memory.
     */
    WeakReference<Fragment> weakFragment;

    public SimpleBackgroundTask(Fragment fragment) {
        weakFragment = new WeakReference<Fragment>(fragment);
    }

    /**
     * Final so that subclasses put their work in onRun.
     */
    @Override
    protected final T doInBackground(Void... params) {
        return onRun();
    }

    private boolean canContinue() {
        Fragment fragment = weakFragment.get();
        return fragment != null && fragment.isAdded();
    }

    @Override
    protected void onPostExecute(final T result) {
        // When the fragment has been collected or detached, the result is dropped and onSuccess is
        // not called.
        if (canContinue()) {
            onSuccess(result);
        }
    }

    protected abstract T onRun();

    protected abstract void onSuccess(T result);

}
