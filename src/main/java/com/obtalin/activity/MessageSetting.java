/*
 * Settings screen with seven notification switches, each shown as a row with a checkbox and a
 * progress bar. The checkboxes start from the values stored in Configure. A tap on either a row or
 * its checkbox goes to onClick, which hands that checkbox, its progress bar, a fixed type number
 * and the requested new value to NoticeDataMgr. This class never writes Configure itself; what
 * happens to the stored value and the widgets after notice() is up to NoticeDataMgr.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.manager.NoticeDataMgr;

public class MessageSetting extends BaseActivity implements View.OnClickListener {
    private CheckBox mFansCb;
    private CheckBox mNewSongCb;
    private CheckBox mCommentCb;
    private CheckBox mReplyCb;
    private CheckBox mFriendCb;
    private CheckBox mLikeCb;
    private CheckBox mJoinChorus;

    /**
     * The Configure singleton is kept here. It supplies both the initial checkbox states and the
     * current value that each click inverts.
     */
    private Configure configure;
    private ProgressBar pbSong;
    private ProgressBar pbFans;
    private ProgressBar pbFriend;
    private ProgressBar pbLike;
    private ProgressBar pbComment;
    private ProgressBar pbReply;
    private ProgressBar pbJoinChorus;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_setting);
        configure = Configure.ins();
        initViews();
    }

    private void initViews() {
        TextView title = (TextView) (findViewById(R.id.action_title));
        title.setText(R.string.msg_notification);
        findViewById(R.id.setting_new_song_push).setOnClickListener(this);
        findViewById(R.id.setting_fans_setting).setOnClickListener(this);
        findViewById(R.id.setting_friends_setting).setOnClickListener(this);
        findViewById(R.id.setting_like_setting).setOnClickListener(this);
        findViewById(R.id.setting_comment_setting).setOnClickListener(this);
        findViewById(R.id.setting_reply_setting).setOnClickListener(this);
        findViewById(R.id.setting_join_chorus_push).setOnClickListener(this);
        mNewSongCb = findCheckBoxById(R.id.setting_new_song_cb);
        mFansCb = findCheckBoxById(R.id.setting_fans_cb);
        mFriendCb = findCheckBoxById(R.id.setting_friends_cb);
        mLikeCb = findCheckBoxById(R.id.setting_like_cb);
        mCommentCb = findCheckBoxById(R.id.setting_comment_cb);
        mReplyCb = findCheckBoxById(R.id.setting_reply_cb);
        mJoinChorus = findCheckBoxById(R.id.setting_join_chorus_cb);
        pbSong = (ProgressBar) findViewById(R.id.pb_song);
        pbFans = (ProgressBar) findViewById(R.id.pb_fans);
        pbFriend = (ProgressBar) findViewById(R.id.pb_friends);
        pbLike = (ProgressBar) findViewById(R.id.pb_like);
        pbComment = (ProgressBar) findViewById(R.id.pb_comment);
        pbReply = (ProgressBar) findViewById(R.id.pb_reply);
        pbJoinChorus = (ProgressBar) findViewById(R.id.pb_join_chorus);
        // The checkboxes get the same listener as their rows, so a tap on the box starts the same
        // request as a tap on the row.
        mNewSongCb.setOnClickListener(this);
        mFansCb.setOnClickListener(this);
        mFriendCb.setOnClickListener(this);
        mLikeCb.setOnClickListener(this);
        mCommentCb.setOnClickListener(this);
        mReplyCb.setOnClickListener(this);
        mJoinChorus.setOnClickListener(this);
        // Initial states come from stored settings. Later changes are not reflected here unless
        // NoticeDataMgr updates the checkbox it was given.
        mNewSongCb.setChecked(configure.isNewSongPush());
        mFansCb.setChecked(configure.isFansRemind());
        mFriendCb.setChecked(configure.isFriendRemind());
        mLikeCb.setChecked(configure.isLikeRemind());
        mCommentCb.setChecked(configure.isCommentRemind());
        mReplyCb.setChecked(configure.isReplyRemind());
        mJoinChorus.setChecked(configure.isJoinChorusRemind());
    }

    @Override
    public void onClick(View view) {
        // Each row id and checkbox id share one case. Each case passes its own checkbox and
        // progress bar with a fixed type, 1 to 7, one per setting.
        switch (view.getId()) {
            // 新歌推送
            case R.id.setting_new_song_push:
            case R.id.setting_new_song_cb:
                // The requested value is the inverse of the stored setting, not of the checkbox. A
                // tap on the checkbox toggles it before this runs, while a tap on the row does
                // not, yet both ask for the same value. For example, a stored true always requests
                // false.
                NoticeDataMgr.ins(mNewSongCb, pbSong, 5, !configure.isNewSongPush()).notice();
                break;
            // 合唱申请
            case R.id.setting_join_chorus_push:
            case R.id.setting_join_chorus_cb:
                NoticeDataMgr.ins(mJoinChorus, pbJoinChorus, 7, !configure.isJoinChorusRemind()).notice();
                break;
            // 提醒关注
            case R.id.setting_fans_setting:
            case R.id.setting_fans_cb:
                NoticeDataMgr.ins(mFansCb, pbFans, 1, !configure.isFansRemind()).notice();
                break;
            // 朋友作品更新提醒
            case R.id.setting_friends_setting:
            case R.id.setting_friends_cb:
                NoticeDataMgr.ins(mFriendCb, pbFriend, 2, !configure.isFriendRemind()).notice();
                break;
            // 点赞
            case R.id.setting_like_setting:
            case R.id.setting_like_cb:
                NoticeDataMgr.ins(mLikeCb, pbLike, 4, !configure.isLikeRemind()).notice();
                break;
            // 评论
            case R.id.setting_comment_setting:
            case R.id.setting_comment_cb:
                NoticeDataMgr.ins(mCommentCb, pbComment, 3, !configure.isCommentRemind()).notice();
                break;
            // 回复
            case R.id.setting_reply_setting:
            case R.id.setting_reply_cb:
                NoticeDataMgr.ins(mReplyCb, pbReply, 6, !configure.isReplyRemind()).notice();
                break;
        }
    }
}
