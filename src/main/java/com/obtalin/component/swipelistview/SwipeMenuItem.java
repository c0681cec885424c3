package com.obtalin.component.swipelistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu: its width, background and icon.
 */
public class SwipeMenuItem {
	final Context mContext;
	int mWidth;
	int mIcon;
	Drawable mBackground;

	public SwipeMenuItem(Context context) {
		mContext = context;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public void setIcon(int resId) {
		mIcon = resId;
	}

	public void setBackground(Drawable background) {
		mBackground = background;
	}
}
