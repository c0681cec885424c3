package com.obtalin.component.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * An adapter used by the {@link StickyListHeadersListView}. Headers are views that will only be shown for
 * elements in the list. They are often used for showing delimiting characters in an alphabetical list.
 *
 */
public interface StickyListHeadersAdapter extends ListAdapter {

	/**
	 * Get a View that displays the header data at the specified position in the set.
	 *
	 * @param position 0 is the first, 1 is the second, and so on
	 * @param convertView The old view to reuse, if possible. Note: You should check that this view
	 *        is non-null and of an appropriate type before using. If it is not possible to convert
	 *        this view to display the correct data, this method can create a new view.
	 *
	 * @param parent The parent ViewGroup that is used for inflation
	 * @return the header View
	 */
	View getHeaderView(int position, View convertView, ViewGroup parent);

	/**
	 * Get the header's ID for the data at the specified position in the data set.
	 * @param position The position of the item within the adapter
	 * @return the headerId; items with the same headerId share the same header.
	 */

	long getHeaderId(int position);
}
