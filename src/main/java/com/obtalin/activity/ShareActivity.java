/*
 * Lets the user share a song, passed in the intent as a SongSummary, with an optional description
 * limited to DESC_WORD_LIMIT characters. The screen registers with SongDataMgr for SHARE_DYNAMIC
 * results before sending anything. It removes that listener on destroy. A success callback shows a
 * toast and closes the screen. An error hides the loading view and allows another submission, and
 * mIsCommitted stops duplicate requests while one is pending.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.controller.LoginController;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.model.ShareInfo;
import com.obtalin.model.SongSummary;
import com.obtalin.task.TaskConst;
import com.obtalin.util.TimeUtil;
import com.obtalin.util.TipHelper;

import java.util.List;

public class ShareActivity extends BaseActivity implements SongDataMgr.OnLoadDataListener, View.OnClickListener {

    /**
     * Used both as the LengthFilter cap and as the denominator of the counter, e.g. "12/140".
     */
    public static int DESC_WORD_LIMIT = 140;
    private SongSummary mSongSummary;
    /**
     * Set when the share request is sent and cleared only in onError, so taps made while a request
     * is pending send nothing more.
     */
    private boolean mIsCommitted;
    private EditText et_desc = null;
    private TextView tv_limit_tips = null;
    private View mLoadingView;
    private TextView mTimeTv;
    private CheckBox mCb;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // Task id SHARE_DYNAMIC must match the id removed in onActivityDestroy; otherwise this
        // listener stays registered.
        SongDataMgr.getInstance().addOnLoadDataListener(this, TaskConst.SHARE_DYNAMIC);
        initViews();
    }

    private void initViews() {
        Parcelable info = getIntent().getParcelableExtra("info");
        // Only a non-ShareInfo value is used: a ShareInfo extra ends the screen at once, and any
        // other value is cast to SongSummary.
        if (info instanceof ShareInfo) {
            finish();
        } else {
            mSongSummary = (SongSummary) info;

            findTextViewById(R.id.action_title).setText(R.string.share_to_feed);
            TextView rightView = findTextViewById(R.id.action_right);
            rightView.setText(R.string.share);
            rightView.setOnClickListener(this);
            rightView.setVisibility(View.VISIBLE);
            et_desc = findEditTextById(R.id.share_et_desc);
            et_desc.setFilters(new InputFilter[]{new InputFilter.LengthFilter(DESC_WORD_LIMIT)}); // 输入长度限制
            et_desc.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // tv_limit_tips is assigned a few lines below. The watcher only fires on later
                    // edits, so the field is set by then.
                    Editable editable = et_desc.getText();
                    int len = editable.length();
                    tv_limit_tips.setText(String.format("%d/%d", len, DESC_WORD_LIMIT));
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            tv_limit_tips = findTextViewById(R.id.tv_limit_tips);

            mLoadingView = findViewById(R.id.loading);
            mLoadingView.setVisibility(View.GONE);
            ((TextView) mLoadingView.findViewById(R.id.title)).setText(R.string.sharing);

            mTimeTv = findTextViewById(R.id.work_song_item_time);
            mTimeTv.setTextSize(10);
            mCb = findCheckBoxById(R.id.share_to_rc_cb);
            // The RC checkbox row works only for RC logins. Otherwise the box is unchecked and the
            // row hidden, so the share always sends 0 for that flag.
            if (LoginController.getInstance().isLoginByRC()) {
                findViewById(R.id.share_to_rc_layout).setOnClickListener(this);
            } else {
                mCb.setChecked(false);
                findViewById(R.id.share_to_rc_layout).setVisibility(View.GONE);
            }
            // 设置时间
            String timeString = getString(R.string.time, TimeUtil.stringForTimeS(mSongSummary.duration));

            if (timeString == null) {
                mTimeTv.setVisibility(View.GONE);
            } else {
                mTimeTv.setText(timeString);
            }
            // The watcher only reacts to changes, so this delayed run moves the cursor to the end
            // of any existing text and fills in the first counter value.
            et_desc.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String txt = et_desc.getText().toString();
                    et_desc.setSelection(txt.length());
                    tv_limit_tips.setText(String.format("%d/%d", et_desc.getText().length(), DESC_WORD_LIMIT));
                }
            }, 100);


            findViewById(R.id.mediacontroller_progress).setVisibility(View.GONE);

            final ImageView icon = findImageViewById(R.id.work_song_item_icon);
            ImageLoader.getInstance().displayImage(mSongSummary.head, icon,
                    AppApplication.getContext().getImageOptions());

            TextView songName = findTextViewById(R.id.work_song_item_name);
            songName.setText(mSongSummary.songName);

            TextView singerName = findTextViewById(R.id.work_song_item_artist);

            String name = getResources().getString(R.string.singer_name, mSongSummary.singerNick);
            singerName.setText(name);
        }
    }

    /**
     * The loading view is shown on every tap, but a request goes out only when nothing is pending.
     * An empty description is replaced by the default share_song_tips text. The last argument is 1
     * when the RC box is checked and 0 otherwise.
     */
    public synchronized void onUpload(View v) {
        mLoadingView.setVisibility(View.VISIBLE);
        if (!mIsCommitted) {
            mIsCommitted = true;

            String msg = et_desc.getText().toString();
            if (mSongSummary != null) {
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.share_song_tips);
                }
                SongDataMgr.getInstance().loadShareDynamic(mSongSummary.songID, msg, mCb.isChecked() ? 1 : 0);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_right:
                onUpload(v);
                break;
            case R.id.share_to_rc_layout:
                // Tapping anywhere on the row toggles the checkbox.
                mCb.setChecked(!mCb.isChecked());
        }
    }

    @Override
    public void onLoadDataFinish(List<?> list, int task) {
        // Neither the list nor the task id is checked, so any finish callback counts as success
        // and closes the screen.
        TipHelper.showShort(R.string.share_success, Gravity.CENTER);
        mLoadingView.setVisibility(View.GONE);
        finish();
    }

    @Override
    public void onError(int errorCode, String msg) {
        mLoadingView.setVisibility(View.GONE);
        // Re-enables onUpload so the user can retry after a failure.
        mIsCommitted = false;
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        // Uses the same task id as the registration in onActivityCreate, which detaches this
        // activity from the shared SongDataMgr.
        SongDataMgr.getInstance().removeOnLoadDataListener(TaskConst.SHARE_DYNAMIC);
    }
}
