package com.obtalin.component.ultraptr.mvc;

/**
 * A list adapter that MVCHelper fills: a refresh replaces its data, a loaded page is added to it.
 */
public interface IDataAdapter<DATA> {

	void notifyDataChanged(DATA data, boolean isRefresh);

	DATA getData();

	boolean isEmpty();
}
