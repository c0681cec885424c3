package com.obtalin.component.ultraptr;

import com.obtalin.component.ultraptr.indicator.PtrIndicator;

/**
 * Within one pull-to-refresh cycle these run as prepare, begin, complete, then reset; position
 * changes are reported while pulling.
 */
public interface PtrUIHandler
{
	/**
	 * When the content view has reached top and refresh has been completed, view will be reset.
	 * 刷新完成后回到初始状态时的回调
	 */
	public void onUIReset(PtrFrameLayout frame);

	/**
	 * prepare for loading
	 * 刷新开始前的准备
	 */
	public void onUIRefreshPrepare(PtrFrameLayout frame);

	/**
	 * perform refreshing UI
	 * 刷新
	 */
	public void onUIRefreshBegin(PtrFrameLayout frame);

	/**
	 * perform UI after refresh
	 * 刷新完成时的回调
	 */
	public void onUIRefreshComplete(PtrFrameLayout frame);

	/**
	 * When in the process of pull down refresh, the view's position will be call back when it changed.
	 * 下拉刷新过程中位置变化的回调
	 */
	public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator);
}
