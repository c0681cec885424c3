/*
 * One load runs at a time: mSender marks the current request, and a Sender whose reply comes after
 * cancel or a newer load no longer matches and is ignored. finish clears the request, tells the
 * refresh listeners, then sets the load view from whether the adapter is empty and the footer from
 * the error or hasMore. Both setDataSource and setAdapter must come before refresh or loadMore
 * load anything.
 */
package com.obtalin.component.ultraptr.mvc;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Loads a data source into a RecyclerView's adapter. refresh() loads the first page (cached data,
 * if the source has any, is shown first) and replaces the adapter's data; the next pages are added
 * when the list is scrolled to its end or the footer is clicked. The load view stands in for the
 * list while it is loading, empty or failed; the load-more view is the list footer.
 */
public class MVCHelper<DATA> {
	/**
	 * The first RecyclerView found depth-first in the container, or null when there is none.
	 */
	final RecyclerView mList;
	private final ILoadViewFactory.ILoadView mLoadView;
	private final ILoadViewFactory.ILoadMoreView mLoadMoreView;
	private IAsyncDataSource<DATA> mDataSource;
	private IDataAdapter<DATA> mAdapter;
	private OnRefreshStateChangeListener<DATA> mStateListener;
	private Sender mSender;
	private RequestHandle mRequest;
	private boolean mAutoLoadMore = true;

	public MVCHelper(RefreshView refreshView, ILoadViewFactory.ILoadView loadView, ILoadViewFactory.ILoadMoreView loadMoreView) {
		this((ViewGroup) refreshView, loadView, loadMoreView);
		refreshView.mHelper = this;
	}

	MVCHelper(ViewGroup container, ILoadViewFactory.ILoadView loadView, ILoadViewFactory.ILoadMoreView loadMoreView) {
		mList = findList(container);
		mLoadView = loadView;
		mLoadMoreView = loadMoreView;
		if (loadView != null) {
			loadView.init(mList, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refresh();
				}
			});
		}
	}

	/**
	 * Each child's subtree is searched fully before the next child.
	 */
	private static RecyclerView findList(View view) {
		if (view instanceof RecyclerView) {
			return (RecyclerView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				RecyclerView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	public void setDataSource(IAsyncDataSource<DATA> dataSource) {
		mDataSource = dataSource;
	}

	public void setOnStateChangeListener(OnRefreshStateChangeListener<DATA> listener) {
		mStateListener = listener;
	}

	/** The adapter must be a RecyclerView.Adapter; a footer is added when there is a load-more view. */
	public void setAdapter(IDataAdapter<DATA> adapter) {
		mAdapter = adapter;
		// A cast, so the IDataAdapter has to be a RecyclerView.Adapter as well.
		RecyclerView.Adapter<?> listAdapter = (RecyclerView.Adapter<?>) adapter;
		if (mLoadMoreView == null) {
			mList.setAdapter(listAdapter);
			return;
		}
		FooterAdapter footerAdapter = new FooterAdapter(listAdapter, mList.getContext());
		mList.setAdapter(footerAdapter);
		// The FooterAdapter is the FootViewAdder, so the load-more view inflates into the footer
		// row.
		mLoadMoreView.init(footerAdapter, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// Loads the next page when scrolling stops and the list cannot scroll further
				// down.
				if (mAutoLoadMore && newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollVertically(1)) {
					loadMore();
				}
			}
		});
	}

	public void refresh() {
		if (mDataSource == null || mAdapter == null) {
			// Without a source or adapter nothing loads, but the refresh still reports its end.
			onRefreshEnd();
			return;
		}
		// Drops any load in flight, a load-more included, so only this refresh's reply is used.
		cancel();
		if (mStateListener != null) {
			mStateListener.onStartRefresh(mAdapter);
		}
		if (mDataSource instanceof IDataCacheLoader) {
			@SuppressWarnings("unchecked")
			DATA cache = ((IDataCacheLoader<DATA>) mDataSource).loadCache(false);
			if (cache != null) {
				// Cache replaces the adapter's data as a refresh would, so the loading view shows
				// only when neither had data.
				mAdapter.notifyDataChanged(cache, true);
			}
		}
		if (mAdapter.isEmpty() && mLoadView != null) {
			mLoadView.showLoading();
		}
		mSender = new Sender(true);
		try {
			mRequest = mDataSource.refresh(mSender);
		} catch (Exception e) {
			// A source that throws is treated as a failed load through the same sender.
			mSender.sendError(e);
		}
	}

	/** Whether reaching the end of the list loads the next page; on by default. */
	public void setAutoLoadMore(boolean autoLoadMore) {
		mAutoLoadMore = autoLoadMore;
	}

	public void loadMore() {
		// Skipped while any load runs, before the adapter holds data, or when the source has no
		// more pages.
		if (mSender != null || mDataSource == null || mAdapter == null || mAdapter.isEmpty() || !mDataSource.hasMore()) {
			return;
		}
		mLoadMoreView.showLoading();
		mSender = new Sender(false);
		try {
			mRequest = mDataSource.loadMore(mSender);
		} catch (Exception e) {
			mSender.sendError(e);
		}
	}

	/** Cancels the running load; its result is dropped. */
	public void destory() {
		cancel();
	}

	private void cancel() {
		if (mRequest != null) {
			mRequest.cancel();
		}
		mRequest = null;
		// Clearing mSender makes the old Sender ignore its reply.
		mSender = null;
	}

	/** Called when a refresh has finished, whether it worked or not. */
	protected void onRefreshEnd() {
	}

	private class Sender implements ResponseSender<DATA> {
		private final boolean mRefresh;

		Sender(boolean refresh) {
			mRefresh = refresh;
		}

		@Override
		public void sendData(DATA data) {
			if (mSender == this) {
				mAdapter.notifyDataChanged(data, mRefresh);
				finish(data, null);
			}
		}

		@Override
		public void sendError(Exception exception) {
			if (mSender == this) {
				finish(null, exception);
			}
		}

		private void finish(DATA data, Exception exception) {
			// Cleared before the callbacks, so a refresh or loadMore started from them is not
			// blocked.
			mSender = null;
			mRequest = null;
			if (mRefresh) {
				onRefreshEnd();
				if (mStateListener != null) {
					mStateListener.onEndRefresh(mAdapter, data);
				}
			}
			if (mLoadView != null) {
				// Data in the adapter restores the list even after a failure; with no data, the
				// error or the empty view shows.
				if (!mAdapter.isEmpty()) {
					mLoadView.restore();
				} else if (exception != null) {
					mLoadView.showFail(exception);
				} else {
					mLoadView.showEmpty();
				}
			}
			if (mLoadMoreView != null) {
				if (exception != null) {
					// A failed refresh leaves the footer as it was; only a failed page shows the
					// footer error.
					if (!mRefresh) {
						mLoadMoreView.showFail(exception);
					}
				} else if (mDataSource.hasMore()) {
					mLoadMoreView.showNormal();
				} else {
					mLoadMoreView.showNomore();
				}
			}
		}
	}

	/** The adapter's items followed by one footer. */
	private static class FooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ILoadViewFactory.FootViewAdder {
		/**
		 * The inner adapter must not use this view type, or its items would get the footer holder.
		 */
		private static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;
		private final RecyclerView.Adapter<RecyclerView.ViewHolder> mInner;
		private final FrameLayout mFooter;

		@SuppressWarnings("unchecked")
		FooterAdapter(RecyclerView.Adapter<?> inner, Context context) {
			mFooter = new FrameLayout(context);
			mFooter.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
			mInner = (RecyclerView.Adapter<RecyclerView.ViewHolder>) inner;
			// Inner change events are forwarded at the same positions, since the footer stays
			// after every inner item.
			mInner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onItemRangeChanged(int positionStart, int itemCount) {
					notifyItemRangeChanged(positionStart, itemCount);
				}

				@Override
				public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
					notifyItemRangeChanged(positionStart, itemCount, payload);
				}

				@Override
				public void onItemRangeInserted(int positionStart, int itemCount) {
					notifyItemRangeInserted(positionStart, itemCount);
				}

				@Override
				public void onItemRangeRemoved(int positionStart, int itemCount) {
					notifyItemRangeRemoved(positionStart, itemCount);
				}

				@Override
				public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
					notifyItemMoved(fromPosition, toPosition);
				}
			});
		}

		@Override
		public View addFootView(int layoutId) {
			View view = LayoutInflater.from(mFooter.getContext()).inflate(layoutId, mFooter, false);
			mFooter.addView(view);
			return view;
		}

		@Override
		public int getItemCount() {
			// One extra row for the footer, present even when the inner list is empty.
			return mInner.getItemCount() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			return position == mInner.getItemCount() ? TYPE_FOOTER : mInner.getItemViewType(position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == TYPE_FOOTER) {
				return new RecyclerView.ViewHolder(mFooter) {
				};
			}
			return mInner.onCreateViewHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The footer needs no binding; its content is added through addFootView.
			if (position < mInner.getItemCount()) {
				mInner.onBindViewHolder(holder, position);
			}
		}
	}
}
