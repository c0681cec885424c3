package com.obtalin.component.ultraptr.mvc;

import android.view.View;

import com.obtalin.component.ultraptr.PtrClassicFrameLayout;
import com.obtalin.component.ultraptr.PtrDefaultHandler;
import com.obtalin.component.ultraptr.PtrFrameLayout;
import com.obtalin.component.ultraptr.PtrHandler;

/**
 * MVCHelper on a pull-to-refresh frame: pulling the list down (or autoRefresh) refreshes it, and
 * the frame's header closes when the refresh ends.
 */
public class MVCUltraHelper<DATA> extends MVCHelper<DATA> {
	private final PtrFrameLayout mPtrFrame;

	public MVCUltraHelper(PtrClassicFrameLayout ptrFrame, ILoadViewFactory.ILoadView loadView, ILoadViewFactory.ILoadMoreView loadMoreView) {
		super(ptrFrame, loadView, loadMoreView);
		mPtrFrame = ptrFrame;
		ptrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, mList, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				refresh();
			}
		});
	}

	/** Refreshes with the frame's header shown, as if the list had been pulled down. */
	public void autoRefresh() {
		mPtrFrame.autoRefresh();
	}

	@Override
	protected void onRefreshEnd() {
		mPtrFrame.refreshComplete();
	}
}
