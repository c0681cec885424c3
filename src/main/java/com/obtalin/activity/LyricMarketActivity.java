/*
 * Lets the user split a song's lyric lines between themselves and a partner before recording. It
 * loads the SongInfo passed as "info" and parses its downloaded lyric file into LyricSentence rows
 * shown in a RecyclerView. In cut mode, touches on the left and right strips become row flags:
 * dragging down marks rows for that side, dragging up clears them, and a tap toggles one row. Two
 * cut lines follow the drag and fade out after release. Starting to record writes the flags as
 * JSON to the song's cut file and passes that path to the singing screen.
 */
package com.obtalin.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.obtalin.R;
import com.obtalin.adapter.SimpleTextViewAdapter;
import com.obtalin.component.AvatarView;
import com.obtalin.dialog.SongHelpDialog;
import com.obtalin.manager.DownloadMgr;
import com.obtalin.manager.SystemBarTintManager;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.SongInfo;
import com.obtalin.model.UserInfo;
import com.obtalin.songlyric.LyricReader;
import com.obtalin.songlyric.LyricSentence;
import com.obtalin.util.IntentHelper;
import com.obtalin.util.LyricUtils;
import com.obtalin.util.TipHelper;
import com.utils.FileUtils;
import com.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;

public class LyricMarketActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    public static final String TAG = LyricMarketActivity.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private SimpleTextViewAdapter mAdapter;
    private View mTitleLayout;
    private View mLineView1;
    private View mLineView2;
    private SystemBarTintManager tintManager;
    /**
     * Translucent white (alpha 100 of 255) used to tint the status bar while the help dialog is
     * open; dismissing the dialog resets the tint to 0.
     */
    private int mShowDialogColor = Color.argb(100, 255, 255, 255);
    private String mLyricPath;
    /**
     * The sentence list given to the adapter; it is serialized to JSON when recording starts.
     */
    private ArrayList<LyricSentence> mData;
    private SongInfo mSongInfo;

    private Handler mHandler = new Handler();
    // Fades out both cut lines after the touch ends
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            AnimatorSet set = new AnimatorSet();
            Animator alaAni1 = ObjectAnimator.ofFloat(mLineView1, "alpha", 1.f, 0);
            alaAni1.setDuration(500);
            Animator alaAni2 = ObjectAnimator.ofFloat(mLineView2, "alpha", 1.f, 0);
            alaAni2.setDuration(500);
            set.playTogether(alaAni1, alaAni2);
            set.start();
            mAnimatorSet = set;
        }
    };
    /**
     * The last fade that was started, kept so that a new touch can cancel it before restoring full
     * alpha.
     */
    private AnimatorSet mAnimatorSet;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        // When initData returns false it has already called finish, so the layout is never
        // inflated and initViews, which needs mLyricPath, is skipped.
        if (initData()) {
            setContentView(R.layout.activity_lyric_market);
            initViews();
        }
    }

    private boolean initData() {
        mSongInfo = getIntent().getParcelableExtra("info");
        if (mSongInfo == null) {
            finish();
            return false;
        } else {
            // A null result is treated as the lyric file not being on disk.
            String lyricPath = DownloadMgr.getInstance().getChosenSongPathExist(mSongInfo.lyric);
            if (lyricPath == null) {
                TipHelper.showShort(R.string.not_find_lyric_file);
                finish();
                return false;
            } else {
                mLyricPath = lyricPath;
                return true;
            }
        }
    }

    @Override
    protected int getNotificationBarColor() {
        return 0;
    }

    @Override
    public void setSystemStatusBarTintEnabled(boolean enable) {
        // Acts only on KitKat and later; enabling also requires mStatusBarTintEnabled, while
        // disabling always goes ahead there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (!enable || mStatusBarTintEnabled)) {
            // With FLAG_TRANSLUCENT_STATUS as the mask, this sets the flag when enabling and
            // clears it when disabling.
            getWindow().setFlags(enable ? WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS : 0, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // A fresh local manager, separate from the tintManager field that
            // changeSystemStatusBarColor reuses.
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(enable);
            if (enable) {
                setStatusBarTint(tintManager);
            }
            SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();

            // mTitleLayout is null until initViews runs; after that it is pushed below the
            // translucent status bar by the top inset, or its padding is reset to 0.
            if (mTitleLayout != null) {
                mTitleLayout.setPadding(0, enable ? config.getPixelInsetTop(false) : 0, 0, 0);
            }
        }
    }

    private void initViews() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);

        Intent intent = getIntent();
        TextView descTv = findTextViewById(R.id.tv_desc);
        // Cut mode is the default when the extra is missing; otherwise the screen only previews a
        // chorus split, with the touch strips and prompts hidden.
        boolean isCut = intent.getBooleanExtra("isCut", true);
        if (isCut) {
            findViewById(R.id.left_flow_view).setOnTouchListener(this);
            findViewById(R.id.left_flow_view).setOnClickListener(this);
            findViewById(R.id.right_flow_view).setOnTouchListener(this);
        } else {
            findViewById(R.id.left_flow_view).setVisibility(View.GONE);
            findViewById(R.id.right_flow_view).setVisibility(View.GONE);
            descTv.setText(R.string.sing_blue_chorus_part);
            findImageViewById(R.id.me_cover).setImageResource(R.drawable.avatar_cover_blue);
            findImageViewById(R.id.other_cover).setImageResource(R.drawable.avatar_cover_red);
            findImageViewById(R.id.other_avatar).setImageResource(R.drawable.default_red_avatar);
            findViewById(R.id.left_prompt).setVisibility(View.GONE);
            findViewById(R.id.right_prompt).setVisibility(View.GONE);
        }

        findViewById(R.id.action_bar).setBackgroundColor(0);
        findTextViewById(R.id.action_title).setText(R.string.lyric_cut);
        TextView rightView = findTextViewById(R.id.action_right);
        rightView.setBackgroundResource(R.drawable.btn_mv_mode_drawable);
        rightView.setText(R.string.help);
        mTitleLayout = findViewById(R.id.title_layout);
        mLineView1 = findViewById(R.id.cut_line1);
        mLineView2 = findViewById(R.id.cut_line2);

        rightView.setOnClickListener(this);
        findViewById(R.id.start_record).setOnClickListener(this);

        AvatarView avatarView = (AvatarView) findViewById(R.id.me_avatar);
        UserInfo userInfo = UserInfoManager.getInstance().getMyInfo();
        if (userInfo != null) {
            avatarView.loadAvatar(userInfo.getAvatarUrl(), null);
        }

        LyricReader reader = LyricReader.createInstance();
        // A failed parse finishes the activity.
        if (!reader.formatLyric(new File(mLyricPath), false)) {
            finish();
        } else {
            ArrayList<LyricSentence> list = (ArrayList<LyricSentence>) reader.getSentences();
            mData = list;
            if (list != null) {
                // Cut mode, or a song with no stored cut info, starts from
                // LyricUtils.initExistData keyed by song id; otherwise the stored lyricCutInfo is
                // applied to the rows.
                if (isCut || mSongInfo.lyricCutInfo == null) {
                    LyricUtils.initExistData(list, mSongInfo.id);
                } else {
                    LyricUtils.initLyricCutInfo(list, mSongInfo.lyricCutInfo, false);
                }
                SimpleTextViewAdapter adapter = new SimpleTextViewAdapter(this, list, isCut);
                mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
                mRecyclerView.setAdapter(adapter);
                mAdapter = adapter;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_right:
                // The status bar is tinted right after show and untinted in the dismiss listener,
                // so the two calls stay paired.
                SongHelpDialog.newInstance().setOnDismissListener(new SongHelpDialog.DismissListener() {
                    @Override
                    public void onDismiss() {
                        changeSystemStatusBarColor(0);
                    }
                }).show(getSupportFragmentManager(), null);
                changeSystemStatusBarColor(mShowDialogColor);
                break;
            case R.id.left_flow_view:
                LogUtils.d(TAG, "left_flow_view click");
                break;
            case R.id.start_record: {
                String path = null;
                // Reads the same extra with the same default as initViews, so this branch matches
                // the mode the screen was built in.
                boolean isCut = getIntent().getBooleanExtra("isCut", true);
                if (isCut) {
                    // In preview mode path stays null and no file is written.
                    path = LyricUtils.getLyricCutFilePath(mSongInfo.id);
                    LogUtils.d(TAG, "lyric market:" + LyricSentence.getJsonString(mData).toString() + ",," + mSongInfo.lyric);
                    FileUtils.write(new File(path), LyricSentence.getJsonString(mData).toString());
                }

                // Music ending in mp4 selects mode 3 and anything else mode 2; for example, a file
                // ending in .mp3 gives 2.
                IntentHelper.startSingSongActivity(mSongInfo, mSongInfo.music.endsWith("mp4") ? 3 : 2, isCut, path);
                finish();
                break;
            }
        }
    }

    /**
     * The manager is created and enabled lazily on first use, then reused for every later colour
     * change.
     */
    private void changeSystemStatusBarColor(int color) {
        if (tintManager == null) {
            tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
        }
        tintManager.setTintColor(color);
    }

    /**
     * Drag state shared by onTouch, handleEvent and getPosition: the row touched at ACTION_DOWN,
     * the last row handled during the move (-1 before the first), the start line position, the
     * latest finger y, and whether release may still toggle a single row.
     */
    private int mFirstNum;
    private int mLastNum;
    private float mFirstY;
    private float mLastY;
    private boolean mCanClickable;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The left strip edits ME rows and draws red lines; the right strip edits OTHER rows and
        // draws blue lines.
        boolean leftPart = v.getId() == R.id.left_flow_view;
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mCanClickable = true;
                // The pending fade and any running fade are cancelled first, so the lines do not
                // vanish during a new drag.
                mHandler.removeCallbacks(mRunnable);
                if (mAnimatorSet != null) {
                    mAnimatorSet.cancel();
                }
                ViewHelper.setAlpha(mLineView1, 1.f);
                ViewHelper.setAlpha(mLineView2, 1.f);

                if (leftPart) {
                    mLineView1.setBackgroundResource(R.drawable.cut_line_red);
                    mLineView2.setBackgroundResource(R.drawable.cut_line_red);
                } else {
                    mLineView1.setBackgroundResource(R.drawable.cut_line_blue);
                    mLineView2.setBackgroundResource(R.drawable.cut_line_blue);
                }

                mFirstNum = getPosition(mRecyclerView, event.getY(), true);
                mLastNum = -1;
                break;
            case MotionEvent.ACTION_MOVE: {
                // getPosition must run before handleEvent because it updates mLastY, which
                // handleEvent compares with mFirstY to find the drag direction.
                int number = getPosition(mRecyclerView, event.getY(), false);
                // A move is processed only when the row changes, except row 0, which is handled
                // every time; getPosition also returns 0 when it finds no row.
                if (number != mLastNum || number == 0) {
                    handleEvent(leftPart, number);
                    // Once the drag has moved down past a row it already handled, release no
                    // longer toggles; handleEvent may have reset mLastNum to mFirstNum before this
                    // check.
                    mCanClickable = !(number > mLastNum && mLastNum >= 0);
                    mLastNum = number;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                int number = getPosition(mRecyclerView, event.getY(), false);
                // The lines fade 800 ms after release unless a new touch cancels the post.
                mHandler.postDelayed(mRunnable, 800);
                // A tap without dragging toggles the single line under the finger
                if ((number != mLastNum || number == 0) && mCanClickable) {
                    LyricSentence data = mAdapter.getItem(number);
                    // Traced rules: on the left, CHORUS becomes ME, ME becomes CHORUS and OTHER
                    // becomes ME; on the right, CHORUS becomes OTHER, OTHER becomes CHORUS and ME
                    // becomes OTHER.
                    int firstType = leftPart
                            ? ((data.type == LyricSentence.ME) ? LyricSentence.CHORUS : LyricSentence.ME)
                            : ((data.type == LyricSentence.OTHER) ? LyricSentence.CHORUS : LyricSentence.OTHER);
                    int lastType = leftPart ? LyricSentence.ME : LyricSentence.OTHER;
                    lastType = data.type == LyricSentence.CHORUS ? lastType : firstType;
                    mAdapter.setFlags(number, number, lastType);
                }

                break;
        }
        return true;
    }

    /**
     * The first move always runs from mFirstNum; later moves run from mLastNum, with direction
     * taken from mLastY against mFirstY. Below the start, moving back up clears the rows left
     * behind; for example, start 3, previous 6, now 5 clears row 6 only. Above the start, every
     * change clears.
     */
    private void handleEvent(boolean leftPart, int number) {
        boolean delete;
        if (mLastNum >= 0) {
            boolean down = mLastY > mFirstY;
            if (down) {
                delete = mLastNum > number;
                if (!delete && mLastNum < mFirstNum) {
                    // Example: start 3, previous row 1, finger now on row 5 below the start; the
                    // range restarts at 3 and rows 3 to 5 are marked, not cleared.
                    mLastNum = mFirstNum;
                    delete = number < mFirstNum;
                }
                onHandleEvent(leftPart, mLastNum, number, delete, true);
            } else {
                // Example: previous row 3, now row 2, both above the start line; rows 2 to 3 are
                // cleared, including the start row.
                onHandleEvent(leftPart, mLastNum, number, true, false);
            }
        } else {
            onHandleEvent(leftPart, mFirstNum, number, false, true);
        }
    }

    /**
     * Flags are CHORUS to clear, ME for the left side and OTHER for the right.
     */
    private void onHandleEvent(boolean leftPart, int lastNum, int number, boolean delete, boolean down) {
        int min;
        int max;
        // A range running upward is always cleared; when the direction is down, the row now under
        // the finger is left out. For example, lastNum 6 and number 5 give rows 6 to 6 when down
        // and rows 5 to 6 otherwise.
        if (lastNum > number) {
            min = down ? number + 1 : number;
            max = lastNum;
            delete = true;
        } else {
            min = lastNum;
            max = number;
        }
        mAdapter.setFlags(min, max, delete ? LyricSentence.CHORUS : leftPart ? LyricSentence.ME : LyricSentence.OTHER);
    }

    private int getPosition(RecyclerView recyclerView, float y, boolean first) {
        int number = 0;
        // x = 0 means only the touch height matters; if nothing lies under y, the first attached
        // child is used instead, and with no children the result stays 0.
        View view = recyclerView.findChildViewUnder(0, y);
        if (view == null) {
            view = recyclerView.getChildAt(0);
        }

        if (view != null) {
            if (first) {
                mFirstY = mLastY = view.getTop() - mLineView2.getMeasuredHeight();
                ViewHelper.setTranslationY(mLineView1, view.getTop() - mLineView2.getMeasuredHeight());
                mLineView1.setVisibility(View.VISIBLE);
            } else {
                if (mLineView2.getVisibility() != View.VISIBLE) {
                    mLineView2.setVisibility(View.VISIBLE);
                }

                int viewY = y < mFirstY ? view.getTop() - mLineView2.getMeasuredHeight() : view.getBottom() - mLineView2.getMeasuredHeight();
                ViewHelper.setTranslationY(mLineView2, viewY);
                // mLastY holds the raw finger y, while mFirstY is a line position, and handleEvent
                // compares the two.
                mLastY = y;
            }

            // Returns the adapter layout position, not the index of the child among attached
            // views.
            number = mRecyclerView.getChildLayoutPosition(view);
        }
        return number;
    }
}
