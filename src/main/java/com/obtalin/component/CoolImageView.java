/*
 * Draws its image scaled to the view width and slides it slowly up and down. onDraw scales and
 * offsets the drawable, then schedules scrollRunnable 30 ms later. The runnable moves scrollOffset
 * one step and invalidates, which draws again and reschedules, so each frame drives the next.
 */
package com.obtalin.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.utils.Logger;

//延展部分的图片控件
public class CoolImageView extends AppCompatImageView {

	private Matrix scaleMatrix;

	private Drawable imageDrawable;
	private int initialOffset = 0;
	private int scrollOffset = 0;
	private int scrollStep = 1;
	private int scrollLimit = 0;
	private boolean movingBack;
	/**
	 * Starting with movingBack true, the offset steps down from 0 to -scrollLimit, then back up to
	 * 0, and repeats. With scrollLimit 100, one full cycle is 200 steps. Returning early while
	 * scrollLimit is 0 ends the loop, because nothing invalidates.
	 */
	private Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {

			if (scrollLimit == 0) {
				return;
			}

			if (movingBack) {
				scrollOffset -= scrollStep;
				if (Math.abs(scrollOffset) >= scrollLimit) {
					movingBack = false;
				}
			} else {
				scrollOffset += scrollStep;
				if (Math.abs(scrollOffset) <= 0) {
					movingBack = true;
				}
			}
			invalidate();
		}
	};

	private void setup() {
	}

	public CoolImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public CoolImageView(Context context) {
		this(context, null);
	}

	@Override
	public void setImageDrawable(@Nullable Drawable drawable) {
		imageDrawable = drawable;
		super.setImageDrawable(imageDrawable);
		// Resetting the limit to 0 makes the next onDraw recompute it from the new image.
		scrollOffset = 0;
		scrollLimit = 0;
		movingBack = true;
		Logger.log("Chat", "Max Height : " + scrollLimit);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (imageDrawable != null) {

			if (scaleMatrix == null) {
				scaleMatrix = new Matrix();
			}
			scaleMatrix.reset();
			final float scale = getScale();
			// Half the intrinsic height is taken on the first draw after an image is set.
			if (scrollLimit <= 0) {
				// 只显示1/2
				scrollLimit = imageDrawable.getIntrinsicHeight() / 2;
			}

			//缩放
			scaleMatrix.postScale(scale, scale);
			canvas.concat(scaleMatrix);
			//位移
			canvas.translate(0, scrollOffset);
			imageDrawable.draw(canvas);
			removeCallbacks(scrollRunnable);
			postDelayed(scrollRunnable, 30);
		}
	}

	private float getScale() {
		// View width over image width, for example 1080 / 540 = 2. The offset is applied after
		// this scale, so it is measured in image pixels.
		return (getMeasuredWidth()) / (imageDrawable.getIntrinsicWidth() * 1f);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeCallbacks(scrollRunnable);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Removes any pending step first, so a focus change never queues it twice. Losing focus
		// reposts nothing here.
		removeCallbacks(scrollRunnable);
		if (hasWindowFocus) {
			postDelayed(scrollRunnable, 100);
		}
	}
}
