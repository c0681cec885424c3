/*
 * Defers a subclass's view setup until the view exists and the fragment has been marked visible to
 * the user, but only when the arguments carry the LAZY flag; otherwise setup runs at once in
 * onViewCreated. The final lifecycle overrides record a numeric state and forward start, resume,
 * pause, stop and destroy-view to the onFragment hooks only after setup has run. tryToInitView is
 * called both from onViewCreated and from setUserVisibleHint(true), so whichever comes second
 * triggers setup, and it then replays the start and resume hooks the fragment has already passed.
 */
package com.obtalin.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.utils.Logger;

public abstract class BaseLazyFragment extends BaseFragment {
    private static final int LIFECYCLE_CREATED = 0;
    private static final int LIFECYCLE_VIEW_CREATED = 1;
    private static final int LIFECYCLE_STARTED = 2;
    private static final int LIFECYCLE_RESUMED = 3;
    private static final int LIFECYCLE_PAUSED = 4;
    private static final int LIFECYCLE_STOPPED = 5;
    /**
     * Holds the savedInstanceState from onViewCreated until deferred setup hands it to initView,
     * and is set to null right after.
     */
    protected Bundle savedArguments;
    /**
     * True once initView has run for the current view; it gates every onFragment hook and is
     * cleared in onDestroyView so a new view is set up again.
     */
    private boolean lazyInitialized = false;
    private boolean userVisible = false;
    /**
     * tryToInitView compares states by number and relies on VIEW_CREATED < STARTED < RESUMED.
     * PAUSED sits above RESUMED and still counts as started; STOPPED falls outside its replay range.
     */
    private int lifecycleState = LIFECYCLE_CREATED;

    /**
     * With no arguments bundle, or no LAZY key, this returns false and setup is immediate.
     */
    protected boolean isLazy() {
        Bundle bundle = getArguments();
        return bundle != null && bundle.getBoolean("LAZY", false);
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        lifecycleState = LIFECYCLE_VIEW_CREATED;
        if (isLazy()) {
            savedArguments = savedInstanceState;
            // Cleared so tryToInitView will run initView for this new view; if the fragment is
            // already marked visible, setup happens right here.
            lazyInitialized = false;
            Logger.log("BaseLazyFragment", "onViewCreated:" + userVisible);
            tryToInitView();
        } else {
            lazyInitialized = true;
            initView(view, savedInstanceState);
        }
    }

    protected abstract void initView(@NonNull View view, @Nullable Bundle savedInstanceState);

    @Override
    public final void onStart() {
        super.onStart();
        Logger.log("BaseLazyFragment", "onStart");
        lifecycleState = LIFECYCLE_STARTED;
        if (lazyInitialized) {
            Logger.log("BaseLazyFragment", "onFragmentStart");
            onFragmentStart();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        Logger.log("BaseLazyFragment", "onResume");
        lifecycleState = LIFECYCLE_RESUMED;
        if (lazyInitialized) {
            Logger.log("BaseLazyFragment", "onFragmentResume");
            onFragmentResume();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        Logger.log("BaseLazyFragment", "onPause");
        lifecycleState = LIFECYCLE_PAUSED;
        if (lazyInitialized) {
            Logger.log("BaseLazyFragment", "onFragmentPause");
            onFragmentPause();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        Logger.log("BaseLazyFragment", "onStop");
        lifecycleState = LIFECYCLE_STOPPED;
        if (lazyInitialized) {
            Logger.log("BaseLazyFragment", "onFragmentStop");
            onFragmentStop();
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        Logger.log("BaseLazyFragment", "onDestroyView");
        lifecycleState = LIFECYCLE_CREATED;
        // Destroy-view is forwarded only if setup ran, and clearing the flag lets the next view be
        // initialized again.
        if (lazyInitialized) {
            lazyInitialized = false;
            Logger.log("BaseLazyFragment", "onFragmentDestroyView");
            onFragmentDestroyView();
        }
    }

    protected void onFragmentStart() {
    }

    protected void onFragmentResume() {
    }

    protected void onFragmentPause() {
    }

    protected void onFragmentStop() {
    }

    protected void onFragmentDestroyView() {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.log("BaseLazyFragment", "setUserVisibleHint:" + isVisibleToUser);
        // Stored before the check, so a false hint also stops onViewCreated from running setup
        // until the fragment is marked visible again.
        userVisible = isVisibleToUser;
        if (isVisibleToUser) {
            tryToInitView();
        }
    }

    private void tryToInitView() {
        View view = getView();
        // A null view means onViewCreated has not run yet, and the flag stops setup from running
        // twice for the same view.
        if (view != null && !lazyInitialized && userVisible) {
            lazyInitialized = true;
            initView(view, savedArguments);
            // Example: the fragment started and resumed while hidden, so lifecycleState is RESUMED
            // (3); when the hint turns true, initView runs, then onFragmentStart and
            // onFragmentResume fire in that order.
            savedArguments = null;

            // Replays the start and resume callbacks skipped before initialization, start first.
            // When paused, only start is replayed; when stopped, nothing is replayed, and the next
            // onStart/onResume delivers them.
            if (lifecycleState >= LIFECYCLE_VIEW_CREATED && lifecycleState <= LIFECYCLE_PAUSED) {
                if (lifecycleState >= LIFECYCLE_STARTED) {
                    Logger.log("BaseLazyFragment", "onFragmentStart by tryToInitView");
                    onFragmentStart();
                }

                if (lifecycleState == LIFECYCLE_RESUMED) {
                    Logger.log("BaseLazyFragment", "onFragmentResume by tryToInitView");
                    onFragmentResume();
                }
            }
        }
    }

    /**
     * Example: createArguments(true) gives a bundle for which isLazy returns true; any other
     * arguments must be added to this same bundle.
     */
    public static Bundle createArguments(boolean lazy) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("LAZY", lazy);
        return bundle;
    }
}
