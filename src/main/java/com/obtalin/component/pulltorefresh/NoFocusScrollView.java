/*
 * A scroll view that passes a child focus request on only when the focused view is the first child
 * of its own first child, so focus landing elsewhere does not make it scroll.
 */
package com.obtalin.component.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class NoFocusScrollView extends ScrollView {

	public NoFocusScrollView(Context context) {
		super(context);
	}

	public NoFocusScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoFocusScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void requestChildFocus(View child, View focused) {
		ViewGroup vg = (ViewGroup)getChildAt(0);
		if (vg.getChildAt(0) == focused) {
			super.requestChildFocus(child, focused);
		}
	}
}
