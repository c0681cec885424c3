package com.obtalin.component.ultraptr.mvc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds a list without a pull gesture; onRefresh reloads it through the MVCHelper built on it.
 */
public class RefreshView extends FrameLayout {

	public interface OnRefreshCompleteListener {
		void onRefreshComplete();
	}

	MVCHelper<?> mHelper;

	public RefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onRefresh() {
		if (mHelper != null) {
			mHelper.refresh();
		}
	}
}
