/*
 * Lets a widget's empty view be set through either of two entry points.
 */
package com.obtalin.component.pulltorefresh.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {
	public void setEmptyViewInternal(View emptyView);

	public void setEmptyView(View emptyView);
}
