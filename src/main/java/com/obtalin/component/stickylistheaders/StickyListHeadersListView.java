/*
 * After inflation, finds or creates the ListView, puts an overlay frame for the pinned header over
 * it and listens to its scrolling. setAdapter wraps the sticky adapter in a BaseAdapter. Each row
 * is a vertical LinearLayout holding the section header and the item, with the header shown only
 * where startsSection says a section begins. Each scroll calls updateStickyHeader, which puts the
 * first visible row's header in the overlay and slides it up as the next section's first row
 * reaches it. setAdapter and setOnItemClickListener need onFinishInflate to have run, because
 * mList is set there.
 */
package com.obtalin.component.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A list whose rows show their section header above the first row of each section, with the
 * header of the top row's section pinned at the top. The list is the ListView declared inside
 * this view in the layout (a plain ListView is made when there is none).
 */
public class StickyListHeadersListView extends FrameLayout {
	private ListView mList;
	private StickyListHeadersAdapter mAdapter;
	private final FrameLayout mStickyHeader;
	/**
	 * The header view now in the overlay, handed back to getHeaderView to be reused.
	 */
	private View mStickyHeaderView;

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mStickyHeader = new FrameLayout(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Takes the first ListView child; any later ones stay as ordinary children.
		for (int i = 0; i < getChildCount() && mList == null; i++) {
			if (getChildAt(i) instanceof ListView) {
				mList = (ListView) getChildAt(i);
			}
		}
		if (mList == null) {
			mList = new ListView(getContext());
			addView(mList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		// Added after the list so it is drawn over it.
		addView(mStickyHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				updateStickyHeader(firstVisibleItem);
			}
		});
	}

	public ListView getWrappedList() {
		return mList;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mList.setOnItemClickListener(listener);
	}

	public void setAdapter(final StickyListHeadersAdapter adapter) {
		mAdapter = adapter;
		// Drops the previous adapter's pinned header so it is not offered to the new adapter for
		// reuse.
		mStickyHeader.removeAllViews();
		mStickyHeaderView = null;
		mList.setAdapter(new BaseAdapter() {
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
			public void registerDataSetObserver(DataSetObserver observer) {
				// Observers are registered on the sticky adapter itself, so its data-change
				// notifications reach the list.
				adapter.registerDataSetObserver(observer);
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
				adapter.unregisterDataSetObserver(observer);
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
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows come from this same wrapper, so a non-null convertView is a
				// LinearLayout with the header at index 0 and the item at index 1.
				LinearLayout row = (LinearLayout) convertView;
				if (row == null) {
					row = new LinearLayout(parent.getContext());
					row.setOrientation(LinearLayout.VERTICAL);
				}
				View header = adapter.getHeaderView(position, row.getChildAt(0), row);
				View item = adapter.getView(position, row.getChildAt(1), parent);
				// The row is rebuilt only when the adapter returned views other than the recycled
				// ones; reused header and item stay in place.
				if (row.getChildAt(0) != header || row.getChildAt(1) != item) {
					row.removeAllViews();
					// A returned view may still belong to another parent. Removing it first keeps
					// addView from throwing.
					detach(header);
					detach(item);
					row.addView(header);
					row.addView(item);
				}
				// The header shows only on a section's first row; as GONE it takes no space on the
				// other rows.
				header.setVisibility(startsSection(position) ? View.VISIBLE : View.GONE);
				return row;
			}
		});
	}

	private static void detach(View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	private boolean startsSection(int position) {
		// Sections are runs of equal header ids. Ids 1, 1, 2 start sections at positions 0 and 2,
		// and position 0 always starts one.
		return position == 0 || mAdapter.getHeaderId(position) != mAdapter.getHeaderId(position - 1);
	}

	/** Shows the header of the top row's section, pushed up by the next section's first row. */
	private void updateStickyHeader(int firstVisibleItem) {
		// The overlay is hidden when there is no adapter, the list has no rows, or the first
		// position is past the data.
		if (mAdapter == null || firstVisibleItem >= mAdapter.getCount() || mList.getChildCount() == 0) {
			mStickyHeader.setVisibility(View.GONE);
			return;
		}
		// The current overlay header is passed as the convert view so the adapter can reuse it.
		View header = mAdapter.getHeaderView(firstVisibleItem, mStickyHeaderView, mStickyHeader);
		if (header != mStickyHeaderView) {
			mStickyHeader.removeAllViews();
			detach(header);
			mStickyHeader.addView(header);
			mStickyHeaderView = header;
		}
		header.setVisibility(View.VISIBLE);
		mStickyHeader.setVisibility(View.VISIBLE);
		float offset = 0;
		if (firstVisibleItem + 1 < mAdapter.getCount() && startsSection(firstVisibleItem + 1) && mList.getChildCount() > 1) {
			// When the next row starts a new section, the overlay moves up by as much as that
			// row's top has entered it. With a 40 px header and the second child's top at 25, the
			// offset is -15; at 40 or lower it is 0. The child-count check makes sure
			// getChildAt(1) exists.
			offset = Math.min(0, mList.getChildAt(1).getTop() - mStickyHeader.getHeight());
		}
		mStickyHeader.setTranslationY(offset);
	}
}
