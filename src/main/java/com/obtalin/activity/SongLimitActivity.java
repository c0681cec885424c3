/*
 * Lets the user pick who can see a song by tapping one of three rows: public, friends or private.
 * With a positive songId extra, the choice is sent at once through BannerRequestManager, and a
 * loading dialog shows until the song.changSongShow reply arrives. Success closes the screen and
 * failure keeps it open. Without a songId, the choice goes back to the caller as the result extra
 * and the screen closes.
 */
package com.obtalin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.http.request.HttpRequest;
import com.http.request.HttpError;
import com.obtalin.R;
import com.obtalin.dialog.AlertLoadingDialog;
import com.obtalin.manager.BannerRequestManager;
import com.obtalin.util.ToastUtils2;

/**
 * 歌曲发布权限设置Activity
 */
public class SongLimitActivity extends BaseActivity implements View.OnClickListener, BannerRequestManager.EventListener {


    private BannerRequestManager requestManager;
    /**
     * 当前歌曲权限选择
     */
    private int position;
    /**
     * 修改权限的歌曲id
     */
    private int songId;
    /**
     * 正在加载窗口
     */
    private AlertLoadingDialog loadingDialog;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_song_limit);
        initData();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Shared singleton; the listener registered here is removed again in onActivityDestroy.
        requestManager = BannerRequestManager.getInstance();
        requestManager.addListener(this, new HttpRequest("song.changSongShow"));
        Intent intent = getIntent();
        position = intent.getIntExtra("position", 0);
        songId = intent.getIntExtra("songId", 0);
        findViewById(R.id.public_layout).setOnClickListener(this);
        findViewById(R.id.friend_layout).setOnClickListener(this);
        findViewById(R.id.private_layout).setOnClickListener(this);
    }

    @Override
    public void onSuccess(String cmd, Object data) {
        ToastUtils2.showMessage(R.string.change_authority_success);
        // The dialog is dismissed allowing state loss, so the reply can be handled even after the
        // activity state was saved. Clearing the field records that no dialog is showing.
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
            loadingDialog = null;
        }
        finish();
    }

    @Override
    public void onError(String cmd, HttpError httpError) {
        ToastUtils2.showMessage(R.string.change_authority_failed);
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
            loadingDialog = null;
        }
    }
    @Override
    public void onClick(View v) {
        int newPosition;
        Intent intent = new Intent();
        // Rows map to codes out of screen order: public is 0, private is 1 and friends is 2.
        switch (v.getId()) {
            case R.id.public_layout:
                newPosition = 0;
                break;
            case R.id.friend_layout:
                newPosition = 2;
                break;
            case R.id.private_layout:
                newPosition = 1;
                break;

                default:
                    newPosition = 0;
                    break;
        }
        if (songId > 0) {
            if (newPosition == position) {
                ToastUtils2.showMessage(R.string.authority_not_change);
            } else {
                requestManager.changeSongShow(songId, newPosition);
                // A dialog still showing from an earlier tap is dismissed before the field is
                // replaced, so only one loading dialog is kept.
                if (loadingDialog != null) {
                    loadingDialog.dismissAllowingStateLoss();
                }
                loadingDialog = AlertLoadingDialog.newInstance(getString(R.string.change_authority_ing), true);
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(loadingDialog, "changSongShow");
                // commitAllowingStateLoss lets the dialog be added even after the activity state
                // was saved, where commit would throw.
                fragmentTransaction.commitAllowingStateLoss();
            }

        } else {
            // For example, tapping the friends row without a songId returns result 2 with
            // RESULT_OK.
            intent.putExtra("result", newPosition);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        requestManager.removeListener(this);
    }
}
