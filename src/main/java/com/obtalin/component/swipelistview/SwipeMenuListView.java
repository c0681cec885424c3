/*
 * Each adapter view is wrapped in a MenuRow that lays its menu out past the right edge, so opening
 * a menu is only a horizontal scroll of that row. Both onInterceptTouchEvent and onTouchEvent feed
 * track: the row under the down event becomes mSwipeRow, and a row released past half its menu
 * width becomes mOpenRow. A down event on any other row closes the open one first, and recycled
 * rows are scrolled back when reused. Menus are built when a row is created, so setMenuCreator has
 * to come before the rows are made.
 */
package com.obtalin.component.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows carry a menu (built by the SwipeMenuCreator) to their right. Swiping a row
 * left opens its menu; a click on a menu button goes to the OnMenuItemClickListener, and the menu
 * closes when the listener returns true, when another row is touched or when the data changes.
 */
public class SwipeMenuListView extends ListView {
	private final int mTouchSlop;
	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mMenuItemClickListener;
	/**
	 * mOpenRow is the row scrolled fully open, or null; mSwipeRow is the row under the current
	 * gesture's down event, or null when that touch missed every row.
	 */
	private MenuRow mOpenRow, mSwipeRow;
	private float mDownX, mDownY;
	/**
	 * The row's scroll at the down event, so a swipe that starts on an open row continues from its
	 * open offset.
	 */
	private int mDownScroll;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		mMenuCreator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mMenuItemClickListener = listener;
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		if (adapter == null) {
			super.setAdapter(null);
			return;
		}
		// Registered on the caller's adapter, so any data change scrolls the open row shut.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				closeOpenRow();
			}
		});
		// Everything but getView is forwarded, so counts, ids and view types stay the adapter's
		// own.
		super.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return adapter.getCount();
			}

			@Override
			public Object getItem(int position) {
				return adapter.getItem(position);
			}

			@Override
			public long getItemId(int position) {
				return adapter.getItemId(position);
			}

			@Override
			public int getViewTypeCount() {
				return adapter.getViewTypeCount();
			}

			@Override
			public int getItemViewType(int position) {
				return adapter.getItemViewType(position);
			}

			@Override
			public boolean isEnabled(int position) {
				return adapter.isEnabled(position);
			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
				adapter.registerDataSetObserver(observer);
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
				adapter.unregisterDataSetObserver(observer);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				MenuRow row = (MenuRow) convertView;
				// The recycled row's first child is the adapter's old view, handed back as its
				// convertView.
				View content = adapter.getView(position, row == null ? null : row.getChildAt(0), parent);
				if (row == null) {
					row = new MenuRow(getContext(), content);
				} else if (row.getChildAt(0) != content) {
					row.removeViewAt(0);
					row.addView(content, 0);
				}
				// A recycled open row now showing another position is closed, and every row that
				// is not open is scrolled back to 0, so a menu stays open only on the item that
				// opened it.
				if (row == mOpenRow && row.mPosition != position) {
					closeOpenRow();
				}
				row.mPosition = position;
				if (row != mOpenRow) {
					row.scrollTo(0, 0);
				}
				return row;
			}
		});
	}

	private void closeOpenRow() {
		if (mOpenRow != null) {
			mOpenRow.scrollTo(0, 0);
			mOpenRow = null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (track(ev)) {
			// The list's own tap and scroll handling is cancelled while a row is swiped.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/** Follows one gesture; returns true while a row is being swiped. */
	private boolean track(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				mSwipeRow = null;
				// Off the items, pointToPosition gives INVALID_POSITION, getChildAt returns null
				// for that out-of-range index, and no row is tracked.
				int position = pointToPosition((int) mDownX, (int) mDownY);
				View touched = getChildAt(position - getFirstVisiblePosition());
				if (mOpenRow != null && touched != mOpenRow) {
					closeOpenRow();
				}
				if (touched instanceof MenuRow) {
					mSwipeRow = (MenuRow) touched;
					mDownScroll = mSwipeRow.getScrollX();
				}
				return false;
			case MotionEvent.ACTION_MOVE:
				if (mSwipeRow == null) {
					return false;
				}
				float dx = ev.getX() - mDownX;
				if (!mSwipeRow.mSwiping) {
					// A swipe starts only once horizontal travel passes the touch slop and exceeds
					// vertical travel; until then the list may still scroll.
					if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(ev.getY() - mDownY)) {
						return false;
					}
					mSwipeRow.mSwiping = true;
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				// Dragging left raises the scroll, clamped to 0..menu width: a 300 px menu, a down
				// scroll of 0 and dx of -120 give 120.
				mSwipeRow.scrollTo((int) Math.max(0, Math.min(mSwipeRow.menuWidth(), mDownScroll - dx)), 0);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mSwipeRow == null || !mSwipeRow.mSwiping) {
					return false;
				}
				mSwipeRow.mSwiping = false;
				// On release it snaps open past half the menu width and shut otherwise: with a 300
				// px menu, 151 opens and 150 closes.
				if (mSwipeRow.getScrollX() > mSwipeRow.menuWidth() / 2) {
					mSwipeRow.scrollTo(mSwipeRow.menuWidth(), 0);
					mOpenRow = mSwipeRow;
				} else {
					mSwipeRow.scrollTo(0, 0);
					if (mOpenRow == mSwipeRow) {
						mOpenRow = null;
					}
				}
				return true;
		}
		return false;
	}

	/** A row: the adapter's view, with the menu laid out just past its right edge. */
	private class MenuRow extends FrameLayout {
		final SwipeMenu mMenu = new SwipeMenu();
		final LinearLayout mMenuView;
		int mPosition;
		boolean mSwiping;

		MenuRow(Context context, View content) {
			super(context);
			addView(content);
			mMenuView = new LinearLayout(context);
			if (mMenuCreator != null) {
				mMenuCreator.create(mMenu);
			}
			for (int i = 0; i < mMenu.mItems.size(); i++) {
				final int index = i;
				SwipeMenuItem item = mMenu.mItems.get(i);
				ImageView button = new ImageView(context);
				button.setScaleType(ImageView.ScaleType.CENTER);
				button.setImageResource(item.mIcon);
				button.setBackgroundDrawable(item.mBackground);
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The menu closes only when the listener returns true; mPosition is the
						// row's adapter position at click time.
						if (mMenuItemClickListener != null && mMenuItemClickListener.onMenuItemClick(mPosition, mMenu, index)) {
							closeOpenRow();
						}
					}
				});
				mMenuView.addView(button, new LinearLayout.LayoutParams(item.mWidth, LayoutParams.MATCH_PARENT));
			}
			mMenuView.setGravity(Gravity.CENTER_VERTICAL);
			addView(mMenuView);
		}

		int menuWidth() {
			return mMenuView.getMeasuredWidth();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			View content = getChildAt(0);
			measureChild(content, widthMeasureSpec, heightMeasureSpec);
			// The menu is measured at its natural width and the content's height, and the row
			// takes the parent's width, so the menu adds no width.
			mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(content.getMeasuredHeight(), MeasureSpec.EXACTLY));
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), content.getMeasuredHeight());
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			int width = right - left;
			getChildAt(0).layout(0, 0, width, getChildAt(0).getMeasuredHeight());
			// The menu lies outside the row's bounds, right of its edge, and comes into view only
			// as the row scrolls by up to menuWidth.
			mMenuView.layout(width, 0, width + mMenuView.getMeasuredWidth(), mMenuView.getMeasuredHeight());
		}
	}
}
