package com.obtalin.component.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * A refreshable view with a spinner above and below it. Pulling down at the start, or up at the
 * end, opens the spinner as far as half the finger travel; releasing it fully open starts a
 * refresh and calls the listener, releasing earlier closes it. onRefreshComplete closes it again.
 * Children declared inside it in a layout go into the refreshable view.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout implements IPullToRefresh<T> {

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	/** Pulls are vertical only. */
	public enum Orientation {
		VERTICAL
	}

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> extends OnRefreshListener<V> {
	}

	protected T refreshableView;
	private final View mHeader, mFooter;
	private final int mTouchSlop, mIndicatorHeight;
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mListener;
	private boolean mScrollingWhileRefreshing, mRefreshing;
	private View mPulling;
	private float mDownY;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mIndicatorHeight = (int) (48 * getResources().getDisplayMetrics().density);
		mHeader = new ProgressBar(context);
		mFooter = new ProgressBar(context);
		refreshableView = createContentView(context, attrs);
		super.addView(mHeader, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		super.addView(mFooter, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	protected abstract T createContentView(Context context, AttributeSet attrs);

	/** Vertical unless a subclass says otherwise. */
	public Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	/** The content can't scroll further up: a pull from the top starts a refresh. */
	protected boolean isReadyForPullStart() {
		return !refreshableView.canScrollVertically(-1);
	}

	/** The content can't scroll further down: a pull from the bottom starts a refresh. */
	protected boolean isReadyForPullEnd() {
		return !refreshableView.canScrollVertically(1);
	}

	public T getRefreshableView() {
		return refreshableView;
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		((ViewGroup) refreshableView).addView(child, index, params);
	}

	public Mode getMode() {
		return mMode;
	}

	@Override
	public void setMode(Mode mode) {
		mMode = mode;
	}

	@Override
	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mListener = listener;
	}

	@Override
	public void setScrollingWhileRefreshingEnabled(boolean allowScrollingWhileRefreshing) {
		mScrollingWhileRefreshing = allowScrollingWhileRefreshing;
	}

	/** Opens the top spinner as a refresh does, without calling the listener. */
	public void setRefreshing() {
		mRefreshing = true;
		setIndicatorHeight(mHeader, mIndicatorHeight);
	}

	@Override
	public void onRefreshComplete() {
		mRefreshing = false;
		setIndicatorHeight(mHeader, 0);
		setIndicatorHeight(mFooter, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mRefreshing) {
			return !mScrollingWhileRefreshing;
		}
		return isEnabled() && mMode != Mode.DISABLED && track(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mRefreshing) {
			return !mScrollingWhileRefreshing;
		}
		if (!isEnabled() || mMode == Mode.DISABLED) {
			return false;
		}
		track(ev);
		return true;
	}

	/** Follows one gesture; returns true while a spinner is being pulled open. */
	private boolean track(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = ev.getY();
				mPulling = null;
				return false;
			case MotionEvent.ACTION_MOVE:
				float dy = ev.getY() - mDownY;
				if (mPulling == null) {
					if (dy > mTouchSlop && mMode.permitsPullFromStart() && isReadyForPullStart()) {
						mPulling = mHeader;
					} else if (dy < -mTouchSlop && mMode.permitsPullFromEnd() && isReadyForPullEnd()) {
						mPulling = mFooter;
					} else {
						return false;
					}
				}
				setIndicatorHeight(mPulling, (int) Math.max(0, Math.min(mIndicatorHeight, (mPulling == mHeader ? dy : -dy) / 2)));
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				View pulled = mPulling;
				mPulling = null;
				if (pulled == null) {
					return false;
				}
				if (pulled.getLayoutParams().height >= mIndicatorHeight) {
					startRefresh(pulled == mHeader);
				} else {
					setIndicatorHeight(pulled, 0);
				}
				return true;
		}
		return mPulling != null;
	}

	private void startRefresh(boolean fromStart) {
		mRefreshing = true;
		setIndicatorHeight(fromStart ? mHeader : mFooter, mIndicatorHeight);
		if (mListener != null) {
			if (fromStart) {
				mListener.onPullDownToRefresh(this);
			} else {
				mListener.onPullUpToRefresh(this);
			}
		}
	}

	private void setIndicatorHeight(View indicator, int height) {
		ViewGroup.LayoutParams lp = indicator.getLayoutParams();
		if (lp.height != height) {
			lp.height = height;
			indicator.setLayoutParams(lp);
		}
	}
}
