package com.obtalin.component.swipelistview;

/**
 * A creator that use to create slide menu.
 */

public interface SwipeMenuCreator {

	/**
	 * By adding condition to determine, to choose menu list
	 * For example: The second line swipe menu style, the seventh line swipe menu style.
	 *
	 * @param menu The SwipeMenu use to menu configuration.
	 */
	void create(SwipeMenu menu);
}
