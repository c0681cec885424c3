/*
 * Makes one side of a circle image view follow the other by rewriting a measure spec before the
 * base measure runs; the heightFollowsWidth attribute picks which side leads, true meaning height
 * follows width.
 */
package com.obtalin.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.obtalin.R;

/**
 * 定义一个宽度和高度相同的CircleImageView
 * 
 * isHFW为true时以宽定义高，false时以高定义宽
 */
public class HFWCircleImageView extends CircleImageView {

	private boolean isHFW = true;

	/**
	 * This constructor reads no attributes, so height follows width.
	 */
	public HFWCircleImageView(Context context) {
		super(context);
	}

	public HFWCircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHFW(context, attrs);
	}

	public HFWCircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	private void initHFW(Context context, AttributeSet attrs){
		TypedArray tga = context.obtainStyledAttributes(attrs, R.styleable.HFWCircleImageView);
		// It defaults to true when absent.
		isHFW = tga.getBoolean(R.styleable.HFWCircleImageView_heightFollowsWidth, true);
		tga.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (isHFW) {
			// Only the follower is forced: width AT_MOST 300 gives height EXACTLY 300, while the
			// width keeps its AT_MOST spec.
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
