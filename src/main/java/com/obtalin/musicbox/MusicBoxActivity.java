/*
 * Hosts the music-box screens as a stack of fragments inside one content area. It starts with
 * MusicBoxFragment as the root and shows a loading overlay on request. Other fragments are pushed
 * through showFragment, which names each back-stack entry after the fragment's tag and stores the
 * title as its breadcrumb. On every back-stack change, onBackStackChanged finds the fragment now
 * on top by that name, restores its title and asks it to refresh the shared right-hand toolbar
 * button. A back press is first offered to visible fragments and otherwise pops one entry.
 */
package com.obtalin.musicbox;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.activity.BaseActivity;
import com.obtalin.fragments.BaseFragment;
import com.obtalin.util.ToolbarHost;
import com.utils.Logger;

import java.util.List;

public class MusicBoxActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener, View.OnClickListener, ToolbarHost {
    private static final String TAG = "MusicBoxActivity";
    private View loadingView;
    private TextView loadingTitle;

    private FragmentManager fragmentManager;
    private TextView actionRightView;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_music_box);
        actionRightView = (TextView) findViewById(R.id.action_right);
        actionRightView.setOnClickListener(this);
        actionRightView.setVisibility(View.VISIBLE);

        loadingView = findViewById(R.id.loading);
        loadingTitle = (TextView) loadingView.findViewById(R.id.title);

        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = MusicBoxFragment.newInstance();
        // The root is tagged with TAG and never added to the back stack, so a back-stack count of
        // zero means it is the one showing; onBackStackChanged depends on this.
        transaction.replace(R.id.content_layout, fragment, TAG);
        transaction.commit();

        setTitle(R.string.music_box_choose_songs);
        fragmentManager.addOnBackStackChangedListener(this);
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        fragmentManager.removeOnBackStackChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            // Does nothing here; MusicBoxCatalogFragment puts its own click listener on this view
            // whenever it sets the button text, replacing this one.
            case R.id.action_right: {
                break;
            }
        }
    }

    @Override
    public void onBackStackChanged() {
        int count = fragmentManager.getBackStackEntryCount();
        Logger.info(TAG, "onBackStackChanged count:" + count);
        String tag = null;
        // The top entry's name is the same string showFragment used as the fragment tag, so
        // findFragmentByTag below can look it up. The root has no entry, so a count of zero falls
        // back to TAG.
        if (count > 0) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(count - 1);
            if (entry != null) {
                tag = entry.getName();
                CharSequence title = entry.getBreadCrumbTitle();
                Logger.debug(TAG, "onBackStackChanged title:%s,tag:%s", title, tag);
                // Only entries pushed with a non-empty title change it; the root's title is reset
                // by its own refreshActionButton instead.
                if (!TextUtils.isEmpty(title)) {
                    setTitle(title);
                }
            }
        } else {
            tag = TAG;
        }
        if (!TextUtils.isEmpty(tag)) {
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null && fragment instanceof ToolbarHost.Listener) {
                ToolbarHost.Listener listener = (ToolbarHost.Listener) fragment;
                listener.refreshActionButton();
            }
        }

    }

    @Override
    public void showFragment(BaseFragment fragment, CharSequence title) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out, R.anim
                .slide_left_in, R.anim.slide_right_out);

        // The hash code makes tags unique even for two fragments of one class, e.g.
        // "MusicBoxCatalogFragment" plus 12345 gives "MusicBoxCatalogFragment12345".
        String tag = fragment.getClass().getSimpleName() + fragment.hashCode();
        transaction.addToBackStack(tag);
        transaction.setBreadCrumbTitle(title);
        // Added rather than replaced, so the fragment underneath keeps its view and state and is
        // shown again as soon as this entry is popped.
        transaction.add(R.id.content_layout, fragment, tag);
        transaction.commit();
    }

    @Override
    public void popBackStack() {
        fragmentManager.popBackStack();
    }

    @Override
    public boolean onBackAction() {
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            // Walks from the end of the manager's list, so the most recently added visible
            // BaseFragment gets the first chance to consume the back press.
            for (int i = fragments.size() - 1; i >= 0; i--) {
                Fragment fragment = fragments.get(i);
                if (fragment.isVisible() && fragment instanceof BaseFragment) {
                    BaseFragment baseFragment = (BaseFragment) fragment;
                    if (baseFragment.onBackPressed()) {
                        return true;
                    }
                }
            }
        }

        // If no fragment consumed it, one entry is popped; false at the root lets the base
        // activity handle back itself.
        if (fragmentManager.getBackStackEntryCount() != 0) {
            fragmentManager.popBackStack();
            return true;
        }
        return false;
    }

    @Override
    public void showLoading(String message) {
        loadingTitle.setText(message);
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }
}
