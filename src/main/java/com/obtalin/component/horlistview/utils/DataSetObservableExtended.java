package com.obtalin.component.horlistview.utils;

import android.database.Observable;

/**
 * Observable whose observers also get onAdded and onRemoved, on top of the changed and invalidated
 * events of a plain DataSetObserver.
 */
public class DataSetObservableExtended extends Observable<DataSetObserverExtended> {
	/**
	 * Invokes {@link DataSetObserver#onChanged} on each observer. Called when
	 * the contents of the data set have changed. The recipient will obtain the
	 * new contents the next time it queries the data set.
	 */
	public void notifyChanged() {
		// This takes the same lock as registerObserver and unregisterObserver, so the list stays
		// fixed during the loop. Callbacks must not register or unregister observers.
		synchronized (mObservers) {
			for (DataSetObserverExtended observer : mObservers) {
				observer.onChanged();
			}
		}
	}

	public void notifyAdded() {
		synchronized (mObservers) {
			for (DataSetObserverExtended observer : mObservers) {
				observer.onAdded();
			}
		}
	}

	public void notifyRemoved() {
		synchronized (mObservers) {
			for (DataSetObserverExtended observer : mObservers) {
				observer.onRemoved();
			}
		}
	}

	/**
	 * Invokes {@link DataSetObserver#onInvalidated} on each observer. Called
	 * when the data set is no longer valid and cannot be queried again, such as
	 * when the data set has been closed.
	 */
	public void notifyInvalidated() {
		synchronized (mObservers) {
			for (DataSetObserverExtended observer : mObservers) {
				observer.onInvalidated();
			}
		}
	}
}
