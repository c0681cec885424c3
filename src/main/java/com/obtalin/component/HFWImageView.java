/*
 * Makes one side of an image view follow the other by rewriting a measure spec before ImageView
 * measures; heightFollowsWidth picks the leading side.
 */
package com.obtalin.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obtalin.R;

/**
 * 定义宽度和高度相同的ImageView
 * 
 * isHFW为true时以宽定义高，false时以高定义宽
 */
public class HFWImageView extends ImageView {

	private boolean isHFW = true;

	/**
	 * No attributes are read here, so height follows width.
	 */
	public HFWImageView(Context context) {
		super(context);
	}

	public HFWImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHFW(context, attrs);
	}
	
	public HFWImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHFW(context, attrs);
	}

	private void initHFW(Context context, AttributeSet attrs){
		TypedArray tga = context.obtainStyledAttributes(attrs, R.styleable.HFWImageView);
		// It defaults to true when absent.
		isHFW = tga.getBoolean(R.styleable.HFWImageView_heightFollowsWidth, true);
		tga.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (isHFW) {
			// Width AT_MOST 300 gives height EXACTLY 300; the width spec itself is passed on
			// unchanged.
			int heightSize = MeasureSpec.getSize(widthMeasureSpec);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize,
					MeasureSpec.EXACTLY);
		} else {
			// Reverse case: a height of 400 in any mode gives width EXACTLY 400.
			int widthSize = MeasureSpec.getSize(heightMeasureSpec);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize,
					MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
