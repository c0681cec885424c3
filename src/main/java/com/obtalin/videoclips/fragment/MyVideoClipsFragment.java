/*
 * Lists the user's own short videos. It is a variant of the works list that pages 15 items at a
 * time and uses tab 1 to switch into edit mode.
 */
package com.obtalin.videoclips.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.http.request.HttpRequest;
import com.obtalin.AppData;
import com.obtalin.fragments.MyWorksFragment;
import com.obtalin.util.LoadingUtils;

/**
 * 我的短视频
 */
public class MyVideoClipsFragment extends MyWorksFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        
    }

    @Override
    public void loadPage(int page) {
        // No request is sent while uid is 0.
        if (AppData.getInstance().tokenInfo.uid == 0) {
            return;
        }

        requestManager.requestList(getRequestType(), getUserId(), page, 15);
    }

    @Override
    protected void requestUserSongList() {
        // A single listener registration covers both the user's short-video list and the delete
        // command.
        HttpRequest request = new HttpRequest("song._userShortVideo");
        request.addCmd("song.delSongList");
        requestManager.addListener(this, request);
    }

    @Override
    protected void selectTab(int position) {
        currentTab = position;
        if (position == 1) {
            // The loading dialog appears only when switching into edit mode, not when leaving it.
            if (!editMode) {
                LoadingUtils.showLoadingDialog(getContext());
            }

            toggleEditMode();
        }
    }

    @Override
    protected boolean isCurrentTab() {
        return currentTab == 1;
    }

    @Override
    protected int getWorkType() {
        return 1;
    }
}
