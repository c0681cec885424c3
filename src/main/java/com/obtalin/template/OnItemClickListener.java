/*
 * Callbacks for a tap and a long press on the list item at a position.
 */
package com.obtalin.template;

import android.view.View;

public interface OnItemClickListener
{
	void onItemClick(View view, int position);

	boolean onItemLongClick(View view, int position);
}
