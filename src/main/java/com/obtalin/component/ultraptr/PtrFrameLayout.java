/*
 * Status goes INIT to PREPARE when a pull or autoRefresh starts, to LOADING in startRefresh, to
 * COMPLETE in refreshComplete, and back to INIT only when a close animation ends at offset 0.
 * Every offset change goes through movePos, which translates content and header together and
 * reports the position to each PtrUIHandler; touch, animations and layout passes all call it. A
 * pull can begin only from INIT.
 */
package com.obtalin.component.ultraptr;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.obtalin.component.ultraptr.indicator.PtrIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Pull-down-to-refresh frame around one content view. The header sits above the content and moves
 * down with it. Pulling the content down by more than the header height (with half the finger
 * travel) and letting go starts a refresh: the PtrHandler's onRefreshBegin is called and the
 * header stays open until refreshComplete. The PtrHandler decides whether a pull may start.
 */
public class PtrFrameLayout extends FrameLayout {
	private static final byte STATUS_INIT = 1, STATUS_PREPARE = 2, STATUS_LOADING = 3, STATUS_COMPLETE = 4;

	private View mHeader, mContent;
	private PtrHandler mPtrHandler;
	private final List<PtrUIHandler> mUIHandlers = new ArrayList<PtrUIHandler>();
	private final PtrIndicator mIndicator = new PtrIndicator();
	private final int mTouchSlop;
	/**
	 * Both in milliseconds: the least time the loading state is shown, and the length of the
	 * closing animation.
	 */
	private int mLoadingMinTime, mDurationToCloseHeader = 300;
	private boolean mDisableWhenHorizontalMove, mPulling, mKeepHeaderWhenRefresh = true;
	private byte mStatus = STATUS_INIT;
	private long mLoadingStartTime;
	private int mPos;
	private float mDownX, mDownY, mLastY;
	private ValueAnimator mAnimator;

	/**
	 * Posted by refreshComplete while the minimum loading time has not passed; closing to 0 lets
	 * the animation end reset the status.
	 */
	private final Runnable mCompleteRunnable = new Runnable() {
		@Override
		public void run() {
			mStatus = STATUS_COMPLETE;
			for (PtrUIHandler handler : mUIHandlers) {
				handler.onUIRefreshComplete(PtrFrameLayout.this);
			}
			animateTo(0, mDurationToCloseHeader);
		}
	};

	public PtrFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (getChildCount() > 0) {
			// The last inflated child is fixed as the content here, so a header added afterwards
			// by setHeaderView is not taken for it.
			mContent = getChildAt(getChildCount() - 1);
		}
	}

	public void setHeaderView(View header) {
		if (mHeader != null) {
			removeView(mHeader);
		}
		mHeader = header;
		addView(header);
	}

	public void addPtrUIHandler(PtrUIHandler handler) {
		mUIHandlers.add(handler);
	}

	public void setPtrHandler(PtrHandler handler) {
		mPtrHandler = handler;
	}

	public void setLoadingMinTime(int time) {
		mLoadingMinTime = time;
	}

	public void setDurationToCloseHeader(int duration) {
		mDurationToCloseHeader = duration;
	}

	/** Whether the header stays open while refreshing (the default) or closes at once. */
	public void setKeepHeaderWhenRefresh(boolean keep) {
		mKeepHeaderWhenRefresh = keep;
	}

	public void disableWhenHorizontalMove(boolean disable) {
		mDisableWhenHorizontalMove = disable;
	}

	public boolean isRefreshing() {
		return mStatus == STATUS_LOADING;
	}

	public void autoRefresh() {
		autoRefresh(true);
	}

	/** Opens the header (at once, or animated) and starts a refresh as if pulled. */
	public void autoRefresh(boolean atOnce) {
		if (mStatus != STATUS_INIT) {
			return;
		}
		prepare();
		// The open offset is the header's current height, which stays 0 until the header has been
		// laid out.
		int target = mHeader == null || !mKeepHeaderWhenRefresh ? 0 : mHeader.getHeight();
		if (atOnce) {
			movePos(target, false);
		} else {
			animateTo(target, 200);
		}
		startRefresh();
	}

	/** Closes the header, once the loading has been shown for at least the minimum time. */
	public void refreshComplete() {
		if (mStatus != STATUS_LOADING) {
			return;
		}
		// With a 1000 ms minimum and a refresh that began 400 ms ago, the close waits 600 ms; an
		// earlier posted close is removed first so it runs once.
		long wait = mLoadingMinTime - (SystemClock.uptimeMillis() - mLoadingStartTime);
		removeCallbacks(mCompleteRunnable);
		if (wait > 0) {
			postDelayed(mCompleteRunnable, wait);
		} else {
			mCompleteRunnable.run();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Re-applies the offset after each layout, so the header's translation follows its newly
		// measured height.
		movePos(mPos, mPulling);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isEnabled() && track(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled()) {
			return false;
		}
		track(ev);
		// Once enabled every event is consumed, so the rest of the gesture keeps arriving here.
		return true;
	}

	/** Follows one gesture; returns true while the content is being pulled. */
	private boolean track(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = mLastY = ev.getY();
				mPulling = false;
				return false;
			case MotionEvent.ACTION_MOVE:
				if (!mPulling) {
					float dx = ev.getX() - mDownX, dy = ev.getY() - mDownY;
					// A pull needs INIT status, a header and content, a downward move past the
					// slop, no mostly horizontal move when that check is on, and the handler's
					// consent.
					if (mStatus != STATUS_INIT || mHeader == null || mContent == null
							|| (mDisableWhenHorizontalMove && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy))
							|| dy <= mTouchSlop
							|| (mPtrHandler != null && !mPtrHandler.checkCanDoRefresh(this, mContent, mHeader))) {
						return false;
					}
					mPulling = true;
					mLastY = ev.getY();
					prepare();
				}
				// Offset grows by half the finger travel: moving 80 px down from offset 40 gives
				// 80; moving up stops at 0.
				movePos(Math.max(0, mPos + (int) ((ev.getY() - mLastY) / 2)), true);
				mLastY = ev.getY();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!mPulling) {
					return false;
				}
				mPulling = false;
				// Released at or past the header height, and above 0, it refreshes; otherwise it
				// closes, and reaching 0 returns status to INIT.
				if (mPos >= mHeader.getHeight() && mPos > 0) {
					animateTo(mKeepHeaderWhenRefresh ? mHeader.getHeight() : 0, 200);
					startRefresh();
				} else {
					animateTo(0, 200);
				}
				return true;
		}
		return mPulling;
	}

	private void prepare() {
		mStatus = STATUS_PREPARE;
		for (PtrUIHandler handler : mUIHandlers) {
			handler.onUIRefreshPrepare(this);
		}
	}

	private void startRefresh() {
		mStatus = STATUS_LOADING;
		mLoadingStartTime = SystemClock.uptimeMillis();
		for (PtrUIHandler handler : mUIHandlers) {
			handler.onUIRefreshBegin(this);
		}
		if (mPtrHandler != null) {
			mPtrHandler.onRefreshBegin(this);
		}
	}

	/** Animates the content to the given offset; back at 0, a finished or dropped pull resets. */
	private void animateTo(final int target, int duration) {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		mAnimator = ValueAnimator.ofInt(mPos, target).setDuration(duration);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				movePos((Integer) animation.getAnimatedValue(), false);
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Only a close ending at 0 outside LOADING resets, so the close that autoRefresh
				// animates with the header not kept leaves the refresh running.
				if (target == 0 && mStatus != STATUS_LOADING && mStatus != STATUS_INIT) {
					mStatus = STATUS_INIT;
					for (PtrUIHandler handler : mUIHandlers) {
						handler.onUIReset(PtrFrameLayout.this);
					}
				}
			}
		});
		mAnimator.start();
	}

	private void movePos(int pos, boolean underTouch) {
		mPos = pos;
		int headerHeight = mHeader == null ? 0 : mHeader.getHeight();
		if (mContent != null) {
			mContent.setTranslationY(pos);
		}
		if (mHeader != null) {
			// The header rests one header height above the content's top, so at offset 0 it sits
			// wholly above the frame.
			mHeader.setTranslationY(pos - headerHeight);
		}
		mIndicator.setPosition(pos, headerHeight);
		for (PtrUIHandler handler : mUIHandlers) {
			handler.onUIPositionChange(this, underTouch, mStatus, mIndicator);
		}
	}
}
