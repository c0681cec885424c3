package com.obtalin.component.horlistview.utils;

import android.database.DataSetObserver;

/**
 * Both added callbacks do nothing by default, so subclasses override only the events they use.
 */
public abstract class DataSetObserverExtended extends DataSetObserver {
	/**
	 * This method is called when data has been added.
	 */
	public void onAdded() {
	}

	/**
	 * This method is called when data has been removed. The entire data set may
	 * have changed.
	 */
	public void onRemoved() {
	}
}
