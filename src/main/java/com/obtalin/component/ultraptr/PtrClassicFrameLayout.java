package com.obtalin.component.ultraptr;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The PtrFrameLayout the layouts use; the screens give it its header (ViewUtil.initPtrFrameLayout).
 */
public class PtrClassicFrameLayout extends PtrFrameLayout {

	public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
