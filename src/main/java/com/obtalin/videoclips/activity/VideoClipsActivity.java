/*
 * Short-video list screen built on the shared list activity. It supplies only the request, the
 * title and the list key, while paging and display come from the base class.
 */
package com.obtalin.videoclips.activity;

import android.content.Context;
import android.content.Intent;

import com.obtalin.activity.ShortAudioActivity;
import com.obtalin.videoclips.api.VideoClipsApi;

/**
 * 短视频页面
 */
public class VideoClipsActivity extends ShortAudioActivity {

    /**
     * Builds an intent that opens this screen, with the given uid stored under the "uid" extra.
     */
    public static Intent createIntent2(Context context, int uid) {
        Intent intent = new Intent(context, VideoClipsActivity.class);
        intent.putExtra("uid", uid);
        return intent;
    }

    @Override
    protected void requestList(int page, int size) {
        VideoClipsApi.getInstance().requestList(loader, userId, page, size);
    }

    @Override
    protected String getTitleText() {
        return "短視頻";
    }

    @Override
    protected String getListKey() {
        return "shortVideoList";
    }
}
