package com.obtalin.component.swipelistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons a SwipeMenuCreator adds for one list row.
 */
public class SwipeMenu {
	final List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		mItems.add(item);
	}
}
