package com.obtalin.component.ultraptr.mvc;

public interface OnRefreshStateChangeListener<DATA> {

	void onStartRefresh(IDataAdapter<DATA> adapter);

	/** result is null when the refresh failed. */
	void onEndRefresh(IDataAdapter<DATA> adapter, DATA result);
}
