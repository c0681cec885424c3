package com.obtalin.component.pulltorefresh;

import android.view.View;

/**
 * The pull-to-refresh calls the screens make without knowing the refreshable view's type.
 */
public interface IPullToRefresh<T extends View> {

	public void onRefreshComplete();

	public void setMode(PullToRefreshBase.Mode mode);

	public void setOnRefreshListener(PullToRefreshBase.OnRefreshListener<T> listener);

	public void setScrollingWhileRefreshingEnabled(boolean allowScrollingWhileRefreshing);
}
