package com.obtalin.component.swipelistview;

/**
 * Listener to know witch item has been clicked in the menu.
 */
public interface OnMenuItemClickListener {
	/**
	 * Listener when clicking on the item of the list.
	 *
	 * @param position The position of the item in the list view
	 * @param menu The menu
	 * @param end Extra value passed along with the click
	 * @return true To close the menu, false does not close
	 */
	boolean onMenuItemClick(int position, SwipeMenu menu, int end);
}
