/*
 * Puts a TabLayout and a search text into one bar. This view registers itself on the inner
 * TabLayout and passes each tab event on to an optional external listener. A click on the search
 * text goes to an OnSearchHandleListener if one is set. Without one, it runs the guest-login check
 * and opens KtvRoomSearchActivity only when that check returns false.
 */
package com.obtalin.component;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.controller.LoginController;
import com.obtalin.ktv.KtvRoomSearchActivity;
import com.obtalin.manager.ActivityLauncher;

public class DiscoverTabLayout extends LinearLayout implements TabLayout.OnTabSelectedListener, View.OnClickListener {

    private TextView searchView;
    private TabLayout tabLayout;
    /**
     * Receives the forwarded tab events, or nothing while it is null.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener;
    /**
     * When it is set, it fully replaces the default search behaviour in onClick.
     */
    private OnSearchHandleListener handleListener;

    public DiscoverTabLayout(Context context) {
        super(context);
        initViews();
    }

    public DiscoverTabLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Both constructors call this, so the layout must be inflated into this before the
     * findViewById lookups can find the tabs and search views.
     */
    private void initViews() {
        inflate(getContext(), R.layout.item_discover_tab_layout, this);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.addOnTabSelectedListener(this);
        searchView = (TextView) findViewById(R.id.search);
        searchView.setOnClickListener(this);
    }

    public void setSearchHint(String hint) {
        searchView.setText(hint);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.search) {
            if (handleListener != null) {
                // The layoutId argument is always 0 from this call site.
                handleListener.onHandle(0, v);
            } else {
                // The search activity starts only when checkGuestLogin(true) returns false; a true
                // result launches nothing.
                if (!LoginController.getInstance().checkGuestLogin(true)) {
                    ActivityLauncher.startActivity(KtvRoomSearchActivity.class);
                }
            }
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Each callback is forwarded only when an external listener is set, because this view
        // stays the TabLayout's registered listener.
        if (tabSelectedListener != null) {
            tabSelectedListener.onTabSelected(tab);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        if (tabSelectedListener != null) {
            tabSelectedListener.onTabUnselected(tab);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        if (tabSelectedListener != null) {
            tabSelectedListener.onTabReselected(tab);
        }
    }

    /**
     * Only changes where events are forwarded; the inner TabLayout keeps this view as its
     * listener.
     */
    public void setOnTabSelectedListener(TabLayout.OnTabSelectedListener listener) {
        this.tabSelectedListener = listener;
    }

    public int getSelectedTabPosition() {
        return tabLayout.getSelectedTabPosition();
    }

    public void setOnHandleListener(OnSearchHandleListener listener) {
        this.handleListener = listener;
    }


    public interface OnSearchHandleListener {
        void onHandle(int layoutId, View view);
    }
}
