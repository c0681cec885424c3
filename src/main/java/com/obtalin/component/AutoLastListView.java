/*
 * A ListView that scrolls to its last row after each size change while an adapter is set.
 */
package com.obtalin.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * Request focus on the last item for ListView on params init
 */
public class AutoLastListView extends ListView {

    private static final String TAG = AutoLastListView.class.getSimpleName();

    public AutoLastListView(Context context) {
        super(context);
    }

    public AutoLastListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoLastListView(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw,
                                 int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        final Adapter adapter = getAdapter();

        if (adapter != null) {
            // select the last item after a 50ms delay
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The adapter is read again because it may be replaced or removed during the
                    // delay.
                    Adapter ada = getAdapter();
                    if (ada != null) {
                        int count = ada.getCount();
                        // Only lists of three or more rows jump; with 5 rows the selection becomes
                        // position 4, while a 2-row list stays where it is.
                        if (count > 2) {
                            setSelection(count - 1);
                        }
                    }
                }
            }, 50L);
        }

    }

}
