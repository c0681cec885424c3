/*
 * Shows a VideoView with the platform MediaController and starts playing the intent's data URI as
 * soon as the screen is created. Playback is stopped on destroy, before the base class tears the
 * screen down.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.obtalin.R;

/**
 * Plays the local video recording given as the intent data.
 */
public class PlayerVideoActivity extends BaseActivity {
    private VideoView mVideoView;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_player_video);
        mVideoView = (VideoView) findViewById(R.id.video_view);
        // The controller supplies the play, pause and seek controls for this view.
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.setVideoURI(getIntent().getData());
        mVideoView.start();
    }

    @Override
    protected void onActivityDestroy() {
        mVideoView.stopPlayback();
        super.onActivityDestroy();
    }
}
