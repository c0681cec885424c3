/*
 * Declares the setters a pull-to-refresh loading indicator implements: labels for its pull,
 * release, refreshing and last-updated states, plus its loading drawable and text typeface.
 */
package com.obtalin.component.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {

	public void setLastUpdatedLabel(CharSequence label);

	public void setLoadingDrawable(Drawable drawable);

	public void setPullLabel(CharSequence pullLabel);

	public void setRefreshingLabel(CharSequence refreshingLabel);

	public void setReleaseLabel(CharSequence releaseLabel);
	
	public void setTextTypeface(Typeface t);
}
