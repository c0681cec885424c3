package com.obtalin.component.swipelistview;

/**
 * Listener that know the swipe position.
 */
public interface OnSwipeListener {

	/**
	 * Slide to start, where you can do some special of control.
	 *
	 * @param position The position of the item in the ListView
	 */
	void onSwipeStart(int position);

	/**
	 * Slip to the end, where you can do some special control.
	 *
	 * @param position The position of the item in the ListView
	 */
	void onSwipeEnd(int position);
}
