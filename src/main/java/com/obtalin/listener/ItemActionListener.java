package com.obtalin.listener;

import android.view.View;

/**
 * Taps and long presses on a list item.
 */
public interface ItemActionListener {
    void onItemClick(View v, int position);

    boolean onItemLongClick(View v, int position);
}
