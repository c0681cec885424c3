/*
 * Draws a vertical wheel of adapter items whose position mPos is a float in item units, so
 * movement is smooth and the item under the middle lines is mPos rounded. Drags move mPos
 * directly; flings and animated selections run the Scroller in pixels (mPos times the item
 * height), and mStep copies its offset back on each animation frame. Once the finger is up and the
 * Scroller has stopped, justify animates to the nearest whole item and then ends the turn. Every
 * position change goes through setPos, which clamps, tells the changing listeners and redraws.
 */
package com.obtalin.component.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.obtalin.component.wheel.widget.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of adapter items with the current item in the middle, between two lines.
 * Dragging and flinging turn it; it always comes to rest on a whole item. Changing listeners hear
 * every change of the middle item, scrolling listeners the start and end of each turn.
 */
public class WheelView extends View {
	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final Scroller mScroller;
	private final GestureDetector mGesture;
	private final Paint mLinePaint = new Paint();
	private WheelViewAdapter mAdapter;
	private View mItemView;
	/**
	 * Five rows by default; the measured height asks for this many item heights.
	 */
	private int mVisibleItems = 5, mCurrentItem, mItemHeight;
	/** The position in items; a whole number when at rest. */
	private float mPos;
	/**
	 * mScrolling is true from the first drag, fling or animated move until justify settles;
	 * mTouching is true while a finger is down, which keeps justify from running mid-drag.
	 */
	private boolean mScrolling, mTouching;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mLinePaint.setColor(0xFFCCCCCC);
		// One density unit, so the two middle lines are 1dp thick.
		mLinePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops any running fling or settle, so the finger takes over from the
				// current position.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				startScrolling();
				// distanceY is positive when the finger moves up, which advances to later items;
				// with 40px items a 20px drag moves half an item.
				setPos(mPos + distanceY / getItemHeight());
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				int h = getItemHeight();
				startScrolling();
				// The fling runs in pixels from the current offset; the velocity is negated
				// because an upward fling has a negative velocityY but must move to later items,
				// and the bounds stop it between item 0 and the last item.
				mScroller.fling(0, (int) (mPos * h), 0, (int) -velocityY, 0, 0, 0, (getCount() - 1) * h);
				step();
				return true;
			}
		});
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		mAdapter = adapter;
		// The cached item view and height belong to the old adapter, so they are cleared and
		// measured again from the new one.
		mItemView = null;
		mItemHeight = 0;
		mScroller.forceFinished(true);
		// Keeps the current index if the new adapter still has it, else moves to its last item, or
		// to 0 when it is empty.
		setPos(Math.min(mCurrentItem, Math.max(0, getCount() - 1)));
		requestLayout();
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		requestLayout();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	public void setCurrentItem(int index, boolean animated) {
		if (getCount() == 0) {
			return;
		}
		index = Math.max(0, Math.min(getCount() - 1, index));
		int h = getItemHeight();
		// Animates only once the item height is known; with a height of 0 the scroll would cover
		// no pixels, so it jumps instead.
		if (animated && h > 0) {
			startScrolling();
			// Scrolls from the current pixel offset by the pixel distance to index; e.g. from 1.0
			// to index 4 with 40px items, 120px over 400ms.
			mScroller.startScroll(0, (int) (mPos * h), 0, (int) ((index - mPos) * h), 400);
			step();
		} else {
			mScroller.forceFinished(true);
			setPos(index);
		}
	}

	private int getCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	private int getItemHeight() {
		if (mItemHeight == 0 && getCount() > 0) {
			// Measured once from item 0 with no size limit and cached; every row is drawn at this
			// height.
			mItemView = mAdapter.getItem(0, mItemView, null);
			mItemView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mItemHeight = mItemView.getMeasuredHeight();
		}
		return mItemHeight;
	}

	private void setPos(float pos) {
		// Clamps to 0..last item; e.g. with 10 items a drag to 9.7 stays at 9.
		mPos = Math.max(0, Math.min(Math.max(0, getCount() - 1), pos));
		// The middle item is the nearest whole position, so it changes halfway between items; 2.5
		// rounds to 3.
		int item = Math.round(mPos);
		if (item != mCurrentItem) {
			int old = mCurrentItem;
			mCurrentItem = item;
			for (OnWheelChangedListener listener : mChangingListeners) {
				listener.onChanged(this, old, item);
			}
		}
		invalidate();
	}

	private void startScrolling() {
		if (!mScrolling) {
			mScrolling = true;
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	/** Settles on the nearest whole item; once there, the turn is over. */
	private void justify() {
		int target = Math.round(mPos);
		// Off by a pixel or more: animate to target in 200ms, and mStep calls back here when the
		// Scroller ends; under a pixel: snap and finish the turn.
		if (Math.abs(target - mPos) * getItemHeight() >= 1) {
			mScroller.startScroll(0, (int) (mPos * getItemHeight()), 0, (int) ((target - mPos) * getItemHeight()), 200);
			step();
			return;
		}
		setPos(target);
		if (mScrolling) {
			mScrolling = false;
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
	}

	private void step() {
		// Removing first keeps a single pending frame callback, so repeated starts do not step
		// twice in one frame.
		removeCallbacks(mStep);
		postOnAnimation(mStep);
	}

	/** Moves the wheel along the running scroll or fling, one animation frame at a time. */
	private final Runnable mStep = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				setPos(mScroller.getCurrY() / (float) getItemHeight());
				// While a finger is down the settle is held back; the next run finds the Scroller
				// stopped and posts nothing, and ACTION_UP settles instead.
				if (mScroller.isFinished() && !mTouching) {
					justify();
				} else {
					postOnAnimation(this);
				}
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getCount() == 0) {
			return false;
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mTouching = true;
			// Keeps scrolling parents from taking over the vertical drag.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		mGesture.onTouchEvent(event);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mTouching = false;
			// If a fling started, mStep settles it when it ends; otherwise settle now.
			if (mScroller.isFinished()) {
				justify();
			}
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// With no items, rows are taken as 40dp; e.g. 5 rows of 48px ask for 240px of height.
		int itemHeight = getItemHeight() > 0 ? getItemHeight() : (int) (40 * density);
		setMeasuredDimension(resolveSize((int) (100 * density), widthMeasureSpec), resolveSize(itemHeight * mVisibleItems, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int h = getItemHeight();
		if (h == 0) {
			return;
		}
		float top = getHeight() / 2f - h / 2f;
		// Draws the visible rows plus one spare on each side; e.g. mPos 3.4 with 5 rows draws
		// items 0 to 7, cut off at the last item.
		int first = Math.max(0, (int) mPos - mVisibleItems / 2 - 1);
		int last = Math.min(getCount() - 1, (int) mPos + mVisibleItems / 2 + 2);
		for (int i = first; i <= last; i++) {
			// One view is rebound, measured to the row and drawn for each item in turn.
			mItemView = mAdapter.getItem(i, mItemView, null);
			mItemView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			mItemView.layout(0, 0, getWidth(), h);
			canvas.save();
			// Row i sits (i - mPos) rows from the middle slot; at mPos 3.4, item 3 is 0.4 rows
			// above it.
			canvas.translate(0, top + (i - mPos) * h);
			mItemView.draw(canvas);
			canvas.restore();
		}
		// The two lines frame the middle slot, one item height apart.
		canvas.drawLine(0, top, getWidth(), top, mLinePaint);
		canvas.drawLine(0, top + h, getWidth(), top + h, mLinePaint);
	}
}
