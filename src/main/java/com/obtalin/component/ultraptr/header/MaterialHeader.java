/*
 * The header only reacts to PtrFrameLayout callbacks: onUIPositionChange turns the pull into a
 * fraction of the header height, and each callback invalidates so onDraw picks the growing arc or
 * the spinner. While the frame given to setPtrFrameLayout reports isRefreshing, onDraw keeps
 * requesting frames; without a frame it never spins.
 */
package com.obtalin.component.ultraptr.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import com.obtalin.component.ultraptr.PtrFrameLayout;
import com.obtalin.component.ultraptr.PtrUIHandler;
import com.obtalin.component.ultraptr.indicator.PtrIndicator;

/**
 * Header with a ring: it grows with the pull, then spins through the colour scheme while the frame
 * refreshes.
 */
public class MaterialHeader extends View implements PtrUIHandler {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private final int mRingSize;
	/**
	 * Used until setColorSchemeColors gets a non-empty array; null or empty arrays are ignored.
	 */
	private int[] mColors = {0xFF3F51B5};
	private PtrFrameLayout mFrame;
	private float mPercent;

	public MaterialHeader(Context context) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		mRingSize = (int) (32 * density);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(3 * density);
	}

	public void setColorSchemeColors(int[] colors) {
		if (colors != null && colors.length > 0) {
			mColors = colors;
		}
	}

	public void setPtrFrameLayout(PtrFrameLayout frame) {
		mFrame = frame;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getPaddingTop() + mRingSize + getPaddingBottom());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getPaddingTop() + mRingSize / 2f, r = mRingSize / 2f - mPaint.getStrokeWidth();
		mOval.set(cx - r, cy - r, cx + r, cy + r);
		if (mFrame != null && mFrame.isRefreshing()) {
			long t = SystemClock.uptimeMillis();
			// Time drives the spin: at 2500 ms with three colours, the colour index is 2 and the
			// arc starts at 180 degrees.
			mPaint.setColor(mColors[(int) (t / 1000 % mColors.length)]);
			canvas.drawArc(mOval, t % 1000 * 360 / 1000f, 270, false, mPaint);
			postInvalidateOnAnimation();
		} else if (mPercent > 0) {
			mPaint.setColor(mColors[0]);
			// Sweeps clockwise from the top, up to 300 degrees at a full header-height pull.
			canvas.drawArc(mOval, -90, 300 * mPercent, false, mPaint);
		}
	}

	@Override
	public void onUIReset(PtrFrameLayout frame) {
		mPercent = 0;
		invalidate();
	}

	@Override
	public void onUIRefreshPrepare(PtrFrameLayout frame) {
		invalidate();
	}

	@Override
	public void onUIRefreshBegin(PtrFrameLayout frame) {
		invalidate();
	}

	@Override
	public void onUIRefreshComplete(PtrFrameLayout frame) {
		invalidate();
	}

	@Override
	public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
		int height = ptrIndicator.getHeaderHeight();
		// Capped at 1 once the pull reaches the header height, and 0 when the header height is 0.
		mPercent = height == 0 ? 0 : Math.min(1f, ptrIndicator.getCurrentPosY() / (float) height);
		invalidate();
	}
}
