package com.obtalin.component.ultraptr;

import android.view.View;

public class PtrDefaultHandler {

	/** True when the content is scrolled to its top, so a pull down may start a refresh. */
	public static boolean checkContentCanBePulledDown(PtrFrameLayout frame, View content, View header) {
		return !content.canScrollVertically(-1);
	}
}
