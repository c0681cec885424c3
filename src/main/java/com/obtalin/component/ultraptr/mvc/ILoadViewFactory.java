package com.obtalin.component.ultraptr.mvc;

import android.view.View;

/**
 * The state views MVCHelper drives: ILoadView stands in for the whole list while it is loading,
 * empty or failed; ILoadMoreView is the footer below the list.
 */
public interface ILoadViewFactory {

	interface ILoadView {
		/**
		 * @param switchView the list this view takes the place of
		 * @param onClickRefreshListener starts a new refresh, e.g. from a retry button
		 */
		void init(View switchView, View.OnClickListener onClickRefreshListener);

		void showLoading();

		void showFail(Exception e);

		void showEmpty();

		/** Shows the list again. */
		void restore();
	}

	interface ILoadMoreView {
		void init(FootViewAdder footViewHolder, View.OnClickListener onClickLoadMoreListener);

		void showNormal();

		void showNomore();

		void showLoading();

		void showFail(Exception e);
	}

	interface FootViewAdder {
		/** Inflates the layout as the list footer and returns it. */
		View addFootView(int layoutId);
	}
}
