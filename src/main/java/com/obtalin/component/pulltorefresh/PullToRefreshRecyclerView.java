/*
 * Plugs a RecyclerView into the pull-to-refresh base. The content view is a new RecyclerView with
 * a fixed id, and pulling is vertical. The two readiness checks inspect its first and last visible
 * children to tell whether it is scrolled to the top or to the bottom.
 */
package com.obtalin.component.pulltorefresh;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.obtalin.R;

public class PullToRefreshRecyclerView extends PullToRefreshBase {

	public PullToRefreshRecyclerView(Context context) {
		super(context);
	}

	public PullToRefreshRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected View createContentView(Context context, AttributeSet attrs) {
		return createRecyclerView(context, attrs);
	}

	protected RecyclerView createRecyclerView(Context context, AttributeSet attrs) {
		RecyclerView recyclerView = new RecyclerView(context, attrs);
		recyclerView.setId(R.id.recyclerview);
		return recyclerView;
	}

	@Override
	protected boolean isReadyForPullStart() { // 判断RecyclerView是否滚动到顶部
        RecyclerView recyclerView = (RecyclerView) refreshableView;
        // With no children there is nothing to scroll, so a pull from the top is allowed.
        if (recyclerView.getChildCount() <= 0) {
            return true;
        }

        if (recyclerView.getChildPosition(recyclerView.getChildAt(0)) == 0 ) {
            return recyclerView.getChildAt(0).getTop() == recyclerView.getPaddingTop();
        }

        return false;
	}

	@Override
	protected boolean isReadyForPullEnd() {// 判断RecyclerView是否滚动到底部
        try {
            RecyclerView recyclerView = (RecyclerView) refreshableView;
            // Ready only when the last visible child is the last adapter item and its bottom does
            // not pass the view's bottom. Any exception while reading the children or the adapter
            // is printed and counted as not ready.
            return recyclerView.getChildPosition(recyclerView.getChildAt(recyclerView.getChildCount() - 1)) >= recyclerView.getAdapter().getItemCount() - 1
                    && recyclerView.getChildAt(recyclerView.getChildCount() - 1).getBottom() <= recyclerView.getBottom();
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
	}

}
