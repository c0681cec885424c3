package com.obtalin.component.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Pull-to-refresh around a NoFocusScrollView; its one child comes from the layout.
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createContentView(Context context, AttributeSet attrs) {
		return new NoFocusScrollView(context);
	}
}
