package com.obtalin.component.ultraptr;

import android.view.View;

public interface PtrHandler
{
	/**
	 * 检测是否可以下拉刷新。一般情况下，判断ListView是否滑动到了头部
	 * @param frame
	 * @param content
	 * @param header
	 * @return 是否可以下拉刷新
	 */
	public boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header);

	/**
	 * Starts refreshing after checkCanDoRefresh allowed the pull.
	 */
	public void onRefreshBegin(final PtrFrameLayout frame);
}
