/*
 * Pull-to-refresh list of chorus songs, loaded from a SongInfoSource built from the "url" and
 * "cmd" arguments and shown with a TabSongListAdapter. initHelper, called from BaseRvFragment's
 * onCreateView, joins the source and adapter through an MVCUltraHelper and registers a
 * DwnToViewHelper on the list. With the "friend" flag, the source's result listener records the
 * response's data.status, and the empty view picks its message from that status. Without the flag,
 * one fixed empty message is shown. onDestroyView tears down the helpers, the adapter and the
 * result listener.
 */
package com.obtalin.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.adapter.TabSongListAdapter;
import com.obtalin.component.ultraptr.PtrClassicFrameLayout;
import com.obtalin.component.ultraptr.mvc.MVCHelper;
import com.obtalin.component.ultraptr.mvc.MVCUltraHelper;
import com.obtalin.im.SearchFriendsActivity;
import com.obtalin.manager.ActivityManager;
import com.obtalin.model.SongInfo;
import com.obtalin.model.datasource.BaseVolleySource;
import com.obtalin.model.datasource.SongInfoSource;
import com.obtalin.template.LoadMoreViewWrapper;
import com.obtalin.template.LoadingViewWrapper;
import com.obtalin.util.DwnToViewHelper;

import java.util.List;

import org.json.JSONObject;

public class ChorusInfoFragment extends BaseRvFragment  {
    private MVCHelper<List<SongInfo>> listViewHelper;
    private DwnToViewHelper mDownHelper;

    private TabSongListAdapter mAdapter;
    /**
     * Last data.status from a friend source. Status 1 selects the empty message whose button opens
     * friend search.
     */
    private int mStatus;
    private SongInfoSource mSource;

    @Override
    protected void initHelper(PtrClassicFrameLayout layout) {
        mAdapter = new TabSongListAdapter(getContext(), false);
        Bundle bundle = getArguments();
        boolean friend = bundle.getBoolean("friend");
        if (friend) {
            listViewHelper = new MVCUltraHelper<List<SongInfo>>(layout, new LoadingViewWrapper() {
                @Override
                public boolean showEmpty(TextView tvInfo, Button btnAction) {
                    // Status 1 shows a prompt with a focus button that opens
                    // SearchFriendsActivity. Any other status shows a different message and hides
                    // the button.
                    if (mStatus == 1) {
                        tvInfo.setText(R.string.tips_no_friends_in_chorus);
                        tvInfo.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tip_no_msg_pic), null, null);
                        btnAction.setText(R.string.action_focus);
                        btnAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ActivityManager.startActivity(SearchFriendsActivity.class);
                            }
                        });
                    } else {

                        tvInfo.setText(R.string.tips_no_chorus_of_friends);
                        tvInfo.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tip_no_focus_fans), null, null);
                        btnAction.setVisibility(View.GONE);
                    }
                    return true;
                }
            }, new LoadMoreViewWrapper());
        } else {
            listViewHelper = new MVCUltraHelper<List<SongInfo>>(layout, new LoadingViewWrapper() {
                @Override
                public boolean showEmpty(TextView tvInfo, Button btnAction) {
                    tvInfo.setText(R.string.tips_no_chorus);
                    tvInfo.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tip_no_msg_pic), null, null);
                    btnAction.setVisibility(View.GONE);
                    return true;
                }
            }, new LoadMoreViewWrapper());
        }
        mSource = new SongInfoSource(bundle.getString("url"), bundle.getString("cmd"));
        if (bundle != null) {
            listViewHelper.setDataSource(mSource);
        }

        if (friend) {
            // Only friend lists read the status, so only they register a result listener.
            mSource.setOnResultListener(new BaseVolleySource.OnResultListener() {
                @Override
                public void result(JSONObject object) {
                    mStatus = object.optJSONObject("data").optInt("status");
                }
            });
        }

        listViewHelper.setAdapter(mAdapter);

        // Bound to the same adapter as the list helper and registered here; onDestroyView
        // unregisters it.
        mDownHelper = new DwnToViewHelper(mRecView, false);
        mDownHelper.setAdapter(mAdapter);
        mDownHelper.register();
    }

    @Override
    public void onDestroyView() {
        // Undoes initHelper: it destroys the list helper, unregisters the download helper,
        // releases the adapter and clears the source's result listener, each behind a null check.
        super.onDestroyView();
        if (listViewHelper != null) listViewHelper.destory();
        if (mDownHelper != null) mDownHelper.unregister();
        if (mAdapter != null) mAdapter.onDestroy();
        if (mSource != null) mSource.setOnResultListener(null);
    }

    /**
     * Builds the fragment with friend set to false.
     */
    public static ChorusInfoFragment newFragment(String url, String cmd) {
        return newFragment(url, cmd, false);
    }

    public static ChorusInfoFragment newFragment(String url, String cmd, boolean friend) {
        ChorusInfoFragment fragment = new ChorusInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("cmd", cmd);
        bundle.putBoolean("friend", friend);
        fragment.setArguments(bundle);
        return fragment;
    }

}
