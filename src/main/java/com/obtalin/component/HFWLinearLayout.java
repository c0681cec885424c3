/*
 * Makes a linear layout's height follow its width, or the reverse, by rewriting one measure spec
 * before LinearLayout measures; the switch comes from the HFWImageView attribute set.
 */
package com.obtalin.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.obtalin.R;

public class HFWLinearLayout extends LinearLayout {

	private boolean isHFW = true;

	/**
	 * No attributes are read here, so height follows width.
	 */
	public HFWLinearLayout(Context context) {
		super(context);
	}

	public HFWLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHFW(context, attrs);
	}

	public HFWLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHFW(context, attrs);
	}

	private void initHFW(Context context, AttributeSet attrs) {
		TypedArray tga = context.obtainStyledAttributes(attrs,
				R.styleable.HFWImageView);
		isHFW = tga.getBoolean(R.styleable.HFWImageView_heightFollowsWidth, true);
		tga.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (isHFW) {
			// Width 500 in any mode gives height EXACTLY 500; the width spec is passed on
			// unchanged.
			int heightSize = MeasureSpec.getSize(widthMeasureSpec);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize,
					MeasureSpec.EXACTLY);
		} else {
			int widthSize = MeasureSpec.getSize(heightMeasureSpec);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize,
					MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
