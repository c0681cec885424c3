/*
 * A ScrollView that reports scrolling in two ways. It gives a 0–255 progress based on the effect
 * view's bottom edge, and an enter/leave signal when the enter view's top passes the scroll offset
 * plus the cover view's height. It intercepts touches only once it sees a mainly vertical drag
 * beyond the touch slop.
 */
package com.obtalin.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class AlphaScrollView extends ScrollView {
	private static final String TAG = AlphaScrollView.class.getSimpleName();
	private View mEffectView;
	private OnTitleAlphaListener mListener;
	private boolean mIsDragged;
	private int mTouchSlop;
	private OnEnterListener mEnterListener;
	private View mEnterView;
	private View mCoverView;
	private int downX;
	private int downY;
	private boolean isEnter;

	public AlphaScrollView(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public AlphaScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public AlphaScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setEffectView(View effectView) {
		mEffectView = effectView;
	}

	public void setOnTitleAlphaListener(OnTitleAlphaListener listener) {
		mListener = listener;
	}

	public interface OnTitleAlphaListener {
		void onProgress(int progress);
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		// Needs setEffectView with a view whose bottom is non-zero, since that bottom is the
		// divisor. Example: bottom 400 and y 200 give 200*255/400 = 127; any y past 400 is clamped
		// to 255.
		if (mListener != null && y >= 0) {
			int bottom = mEffectView.getBottom();
			int progress = y * 255 / bottom;
			if (progress > 255) {
				progress = 255;
			}
			mListener.onProgress(progress);
		}

		if (mEnterListener != null && mEnterView != null && y >= 0) {
			int top = mEnterView.getTop();
			int enterY = y;
			// Adding the cover height counts the enter view as reached when its top slides under
			// the cover, not under the viewport edge.
			if (mCoverView != null) {
				enterY = enterY + mCoverView.getMeasuredHeight();
			}
			if (top <= enterY) {
				// The boolean tag on the enter view remembers the last reported state, so onEnter
				// fires only on a change; a null tag fires in either direction.
				if (mEnterView.getTag() == null || !(Boolean)mEnterView.getTag()) {
					mEnterListener.onEnter(true);
					mEnterView.setTag(true);
					isEnter = true;
				}
			} else {
				if (mEnterView.getTag() == null || (Boolean)mEnterView.getTag()) {
					mEnterListener.onEnter(false);
					mEnterView.setTag(false);
					isEnter = false;
				}
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				downY = (int) ev.getRawY();
				downX = (int) ev.getRawX();
				mIsDragged = false;
				break;

			case MotionEvent.ACTION_MOVE:
				final int y = (int) ev.getRawY();
				final int x = (int) ev.getRawX();
				final int dx = Math.abs(x - downX);
				final int dy = Math.abs(y - downY);
				// A drag counts only when vertical movement passes the slop and is at least the
				// horizontal; with slop 8, dy 10 and dx 6 the gesture is intercepted, but with dx
				// 12 it is not.
				if (dy > mTouchSlop && dx <= dy) {
					// 竖直方向拖动
					mIsDragged = true;
				}
				break;
		}
		// The superclass still sees every event so it keeps its own scroll state, but its verdict
		// is replaced by mIsDragged.
		super.onInterceptTouchEvent(ev);
		return mIsDragged;
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
	}


	/**
	 * Only passes on focus requests whose focused view is the first child
	 * of the content ViewGroup.
	 */
	@Override
	public void requestChildFocus(View child, View focused) {
		ViewGroup vg = (ViewGroup) getChildAt(0);
		if (vg.getChildAt(0) == focused) {
			super.requestChildFocus(child, focused);
		}
	}

	public interface OnEnterListener {
		public void onEnter(boolean isEnter);
	}

	public void setEnterView(View enterView, View coverView, OnEnterListener listener) {
		mEnterListener = listener;
		mEnterView = enterView;
		mCoverView = coverView;
	}
}
