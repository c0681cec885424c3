package com.obtalin.component.ultraptr.indicator;

/**
 * How far the content is pulled down, and the header height a refresh needs.
 */
public class PtrIndicator {
	private int mCurrentPosY;
	private int mHeaderHeight;

	public void setPosition(int currentPosY, int headerHeight) {
		mCurrentPosY = currentPosY;
		mHeaderHeight = headerHeight;
	}

	public int getCurrentPosY() {
		return mCurrentPosY;
	}

	public int getHeaderHeight() {
		return mHeaderHeight;
	}
}
