package com.obtalin.component.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;

import com.obtalin.component.AlphaScrollView;

/**
 * Pull-to-refresh around an AlphaScrollView; its one child comes from the layout.
 */
public class PullToRefreshAlphaScrollView extends PullToRefreshScrollView {

	public PullToRefreshAlphaScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected AlphaScrollView createContentView(Context context, AttributeSet attrs) {
		return new AlphaScrollView(context);
	}
}
