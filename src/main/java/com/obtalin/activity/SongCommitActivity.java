/*
 * Lets the user publish a finished recording: it collects a song name, description, place, share
 * options and chorus invitees, then uploads the recording and its details to the server. onUpload
 * runs the checks and hands off to upload(), which builds a URLParam and picks a path. Audio goes
 * in a single request on an UploadThread. MV mode first sends the file through FileUploadManager,
 * keeps the returned fileAuth, then posts the details alone through NoFileUploader. Both paths end
 * in onUploadCompletion, which marks the local song row as published, messages invited friends,
 * may open a Facebook share and reports the result. The uploading overlay's visibility serves as
 * the in-progress flag, while bCancel, bUploaded and mUploadID keep late callbacks in line with a
 * cancel.
 */
package com.obtalin.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.database.DbHelper;
import com.database.table.LocalSongTable;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.http.FileUploadManager;
import com.http.HttpClientUploader;
import com.http.HttpJsonResponse;
import com.http.HttpUploader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.R;
import com.obtalin.component.AvatarView;
import com.obtalin.component.MaxLinearLayout;
import com.obtalin.component.ProgressWheel;
import com.obtalin.component.ultraptr.mvc.NetworkUtils;
import com.obtalin.controller.LoginController;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.event.ClientEvent;
import com.obtalin.im.model.ChatInfo;
import com.obtalin.im.utils.ChatMsgHelper;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.GoogleAnalyticsManager;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.SingRecordData;
import com.obtalin.model.SongInfo;
import com.obtalin.model.UploadStateData;
import com.obtalin.model.UserInfo;
import com.obtalin.service.UploadService;
import com.obtalin.template.OnCompletionListener;
import com.obtalin.template.OnProgressListener;
import com.obtalin.template.OnUploadStateListener;
import com.obtalin.url.URLParam;
import com.obtalin.util.Alert;
import com.obtalin.util.HttpUtil;
import com.obtalin.util.LocationHelper;
import com.obtalin.util.LyricUtils;
import com.obtalin.util.TipHelper;
import com.obtalin.util.Util;
import com.utils.BaseThread;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own progress listener so both upload paths feed the same percentage display, and as
 * the click listener for the header button and the option rows.
 */
public class SongCommitActivity extends BaseActivity implements OnProgressListener<Long, Long>, OnClickListener {
    /**
     * Request codes checked in onActivityResult; the friends picker returns the chosen uids, the
     * location picker a display string.
     */
    public static final int REQUEST_CHOOSE_FRIENDS = 17;
    public static final int REQUEST_CHOOSE_LOCATION = 18;

    private UploadService.MyBinder binder;

    private LinearLayout ll_song_name = null;
    private LinearLayout ll_song_name_line = null;
    private EditText et_song_name = null;
    private LinearLayout ll_uploading = null;
    private EditText et_desc = null;
    private ImageView iv_logo = null;
    private TextView tv_limit_tips = null;
    private TextView tv_progress = null;
    private TextView tv_location = null;
    private ProgressWheel mProgressWheel = null;
    private UploadThread uploadThread = null;
    private AlertDialog alertDialog = null;
    /**
     * bUploaded makes onUploadCompletion act once per attempt and is cleared by upload();
     * bPublished lets goBack finish without asking after a successful publish; bCancel, set by
     * cancelTransfers, makes a completion that arrives after a cancel return before any result is
     * shown.
     */
    private boolean bUploaded = false;
    private boolean bPublished = false;
    private boolean bCancel = false;
    private SingRecordData singRecordData = null;
    /**
     * Maximum description length, enforced by an InputFilter and shown in the counter as
     * typed/limit.
     */
    public static int DESC_WORD_LIMIT = 140;
    private boolean mIsMvMode = false;

    private CheckBox mPublishRcCb;
    private CheckBox mPublishFbCb;

    private AlertDialog mDlg;
    private SongInfo mInfo;
    /**
     * Uids of friends picked for a chorus invite, null until the picker returns; each one gets a
     * chat message after a successful publish.
     */
    private ArrayList<Integer> mData;

    private TextView mInviteNumTv;
    private MaxLinearLayout mPeoplesLayout;

    UserInfo myInfo = null;

    /**
     * Last fix from the location listener; its latitude and longitude are sent as the location
     * parameter.
     */
    private BDLocation mLocation;
    private BDLocationListener mLocationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Builds the place text shown in the location row, which upload() later sends as
            // place. A Taiwan province gives the Taiwan label plus the city mapped by
            // LocationHelper; a missing country, including the literal text null, leaves a single
            // space; otherwise country, province and city are joined with spaces.
            StringBuffer sb = new StringBuffer();
            String tw = getString(R.string.taiwan_province_simple);
            if (tw.equals(location.getProvince())) {
                sb.append(getString(R.string.taiwan)).append(' ').append(LocationHelper.getInstance().getTwCity(location.getCity()));
            } else {
                String country = location.getCountry();
                if (country == null || country.length() == 0 || country.equals("null")) {
                    sb.append(" ");
                } else {
                    sb.append(location.getCountry()).append(' ')
                            .append(location.getProvince()).append(' ').append(location.getCity());
                }
            }
            tv_location.setText(sb.toString());
            mLocation = location;
            // Stops locating after the first callback, so the fix is taken once for this screen.
            LocationHelper.getInstance().stopLocate();
        }
    };

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        // Keeps the screen on, so it does not turn off while the user waits on the upload overlay.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_song_commit);
        // The recording data comes from the launching intent, and initView reads its fields at
        // once, so the extra must be present.
        singRecordData = (SingRecordData) getIntent().getParcelableExtra("SingRecordData");
        // Registered here and unregistered in onActivityDestroy; events arrive in
        // onEventMainThread.
        EventBus.getDefault().register(this);
        initView();
    }

    private void initView() {
        ll_song_name = findLinearLayoutById(R.id.ll_song_name);
        ll_song_name_line = findLinearLayoutById(R.id.ll_song_name_line);
        // A musicID of 0 means no catalog song, so the user must type a name; only then are the
        // name row and its divider made visible.
        if (singRecordData.musicID == 0) {
            ll_song_name.setVisibility(View.VISIBLE);
            ll_song_name_line.setVisibility(View.VISIBLE);
        }
        et_song_name = findEditTextById(R.id.et_song_name);

        mPublishRcCb = findCheckBoxById(R.id.publish_to_rc_cb);
        mPublishFbCb = findCheckBoxById(R.id.publish_to_fb_cb);

        findTextViewById(R.id.action_title).setText(R.string.song_commit);
        TextView tv = findTextViewById(R.id.action_right);
        tv.setText(R.string.commit);
        tv.setOnClickListener(this);
        tv.setVisibility(View.VISIBLE);
        et_desc = findEditTextById(R.id.et_desc);
        ll_uploading = findLinearLayoutById(R.id.ll_uploading);
        tv_limit_tips = findTextViewById(R.id.tv_limit_tips);
        tv_progress = findTextViewById(R.id.tv_progress);
        mProgressWheel = (ProgressWheel) findViewById(R.id.mProgressWheel);

        iv_logo = findImageViewById(R.id.iv_logo);
        findViewById(R.id.publish_to_fb_layout).setOnClickListener(this);
        findViewById(R.id.invite_people_to_join).setOnClickListener(this);
        findViewById(R.id.location_layout).setOnClickListener(this);

        // The RC option row is shown only for a login made through RC; otherwise its box is
        // unchecked, so shareToRC is sent as 0.
        if (!LoginController.getInstance().isLoginByRC()) {
            mPublishRcCb.setChecked(false);
            findViewById(R.id.publish_to_rc_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.publish_to_rc_layout).setOnClickListener(this);
        }
        tv_location = findTextViewById(R.id.tv_location);

        // Caps the description at DESC_WORD_LIMIT characters; the watcher below refreshes the
        // counter, so 12 typed characters show 12/140.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(DESC_WORD_LIMIT);
        et_desc.setFilters(filters);
        et_desc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Editable editable = et_desc.getText();
                int len = editable.length();
                tv_limit_tips.setText(String.format("%d/%d", len, DESC_WORD_LIMIT));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // default text
        if (singRecordData.isCreateChorus) {
            // The hint also serves as the default description: upload() and onUploadCompletion
            // send it when the field is empty.
            et_desc.setHint(R.string.commit_song_chorus_tips);
        } else {
            et_desc.setHint(R.string.commit_song_tips);
        }

        // Starts a location fix for this screen; the listener is removed in onActivityDestroy.
        LocationHelper.getInstance().addLocationListener(mLocationListener);
        LocationHelper.getInstance().startLocate();

        // 延迟设置光标.
        et_desc.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Moves the cursor to the end of the text 100 ms after setup.
                String txt = et_desc.getText().toString();
                et_desc.setSelection(txt.length());
            }
        }, 100);

        // Looks up the catalog song for its cover image and, later, the artist and icon for the
        // invite message; a null result leaves the default logo and leaves those fields out.
        SongInfo info = DbHelper.getInstance().querySongInfo(singRecordData.musicID);
        mInfo = info;
        if (info != null) {
            if (info.icon != null && info.icon.length() > 0) {
                ImageLoader.getInstance().displayImage(info.icon, iv_logo);
            }
        }

        mPeoplesLayout = (MaxLinearLayout) findViewById(R.id.invite_info_praise_peoples);
        View chorusLayout = findViewById(R.id.chorus_invite_people);
        // The invite row appears only when the record model has the chorus bit and this recording
        // starts a new chorus; mInviteNumTv is assigned only in that branch.
        if ((singRecordData.recordModel & SingRecordData.RECORD_MODEL_CHORUS) > 0
                && singRecordData.isCreateChorus) {
            chorusLayout.setVisibility(View.VISIBLE);
            mInviteNumTv = findTextViewById(R.id.invite_people_num);
            mInviteNumTv.setText(getString(R.string.invite_many_people, 0));
        } else {
            chorusLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The overlay's visibility is the in-progress flag. upload() shows it; completion, a cancel,
     * an MV file error and a missing chorus cut hide it.
     */
    public boolean isUploading() {
        return ll_uploading.getVisibility() == View.VISIBLE;
    }

    /**
     * Called by the commit button, the retry dialog and the retry event; the last two pass a null
     * view. The checks run in order and the first failure returns with a tip or dialog: network,
     * guest login, avatar, recording length, an upload already running, the final file path and,
     * for free recordings, the song name.
     */
    public void onUpload(final View view) {
        // check network
        if (!NetworkUtils.hasNetwork(this)) {
            TipHelper.showShort(R.string.network_unavailable);
            return;
        }

        // A true result from the guest check ends this attempt.
        if (LoginController.getInstance().checkGuestLogin(true)) {
            return;
        }

        // gasend. Bit 1 of recordModel selects MV mode. It decides the GA label, the cmd value
        // and which upload path runs in upload().
        mIsMvMode = (singRecordData.recordModel & SingRecordData.RECORD_MODEL_VIDEO) > 0;
        // Logs the attempt to Google Analytics with the musicID. It fires before the avatar,
        // length and in-progress checks, so an attempt stopped by them is still logged.
        GoogleAnalyticsManager.getInstance().gaSendEvent("錄音信息", mIsMvMode ? "發佈MV" : "發佈歌曲", String.valueOf(singRecordData.musicID));

        myInfo = UserInfoManager.getInstance().getMyInfo();
        String avatar = myInfo != null ? myInfo.getAvatarUrl() : "";
        // A user without an avatar is sent to the profile editor, and this screen is finished, so
        // nothing is published from this visit.
        if (Util.isEmptyStr(avatar)) {
            Alert.show(getString(R.string.title_tip),
                    getString(R.string.must_have_avatar_to_commit_song),
                    getString(R.string.to_upload_avatar),
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), UserInfoEditActivity.class);
                            intent.putExtra("info", myInfo);
                            startActivity(intent);
                            finish();
                        }
                    });
            return;
        }

        // record dur
        if (singRecordData.recordDuration < 30) {
            alertDialog = Alert.show(getContext(),
                    "",
                    getString(R.string.record_time_too_little),
                    getString(R.string.i_know),
                    new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                }
            });
            return;
        }

        // Because this comes after the dialogs above, a second tap while the overlay is visible
        // does nothing.
        if (isUploading()) {
            return;
        }

        String uri = singRecordData.finalMp3Path;
        if (uri == null || uri.length() == 0) {
            TipHelper.showShort(R.string.uri_error, Gravity.CENTER);
            return;
        }

        String title = singRecordData.musicName;
        if (singRecordData.musicID == 0) {
            title = et_song_name.getText().toString().trim();
            if (Util.isEmptyStr(title)) {
                TipHelper.showShort(R.string.pls_input_song_name, Gravity.CENTER);
                return;
            }

            final String songTitle = title;
            // If the typed name equals the default name for this recording mode, the user must
            // confirm. Skip uploads with that same name; cancel leaves the screen as it was.
            if (title.equals(getResources().getString(R.string.cantata_mode_record))) {
                AlertDialog dialog = AlertDialog.newInstance(
                        getString(R.string.title_tip),
                        getString(R.string.no_song_name_skip),
                        getString(R.string.skip), getString(R.string.cancel));
                dialog.setPositiveClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String uri = singRecordData.finalMp3Path;
                        upload(view, uri, songTitle);
                        mDlg.dismissAllowingStateLoss();
                    }
                });
                dialog.setNegativeClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDlg.dismissAllowingStateLoss();
                    }
                });
                // The dialog is shown on whatever activity ActivityManager reports as current, and
                // mDlg is kept so both button listeners can dismiss it.
                FragmentActivity activity = (FragmentActivity) ActivityManager.getInstance().currentActivity();
                dialog.show(activity.getSupportFragmentManager(), "cancelDialog");
                mDlg = dialog;
                return;
            }
        }

        upload(view, uri, title);
    }

    /**
     * Resets the per-attempt flags, shows the overlay at 0%, builds the request parameters from
     * the recording data and the form, then starts the audio or MV path.
     */
    private void upload(View view, String uri, String title) {
        bUploaded = false;
        bCancel = false;

        tv_progress.setText("0%");
        ll_uploading.setVisibility(View.VISIBLE);

        // hide input method.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The retry paths pass a null view, so the keyboard is hidden only on a button tap.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        URLParam urlParam = new URLParam();
        boolean isCreateChorus = singRecordData.isCreateChorus;
        // cmd picks one of four server actions from two flags: whether a chorus is being created,
        // and MV or audio. For example, an MV that starts a chorus sends song.createMvChorus, and
        // a plain audio upload sends song.uploadSong.
        urlParam.addParam("cmd", isCreateChorus ? (mIsMvMode ? "song.createMvChorus" : "song.createChorus")
                : (mIsMvMode ? "song.uploadMv" : "song.uploadSong"));
        urlParam.addParam("melodyId", String.valueOf(singRecordData.musicID));

        try {
            // Title and description are URL-encoded before being added; if UTF-8 were unsupported,
            // the raw text would be kept.
            title = URLEncoder.encode(title, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        urlParam.addParam("title", title);

        String desc = et_desc.getText().toString();
        if (desc == null || desc.length() <= 0) {
            // An empty description falls back to the hint set in initView.
            desc = et_desc.getHint().toString();
        }
        try {
            desc = URLEncoder.encode(desc, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        urlParam.addParam("desc", desc);
        urlParam.addParam("singWithMic", singRecordData.headsetOn);
        urlParam.addParam("singScore", singRecordData.recordScore);

        // a negative reverb type falls back to 3
        int eqIndex = 3;
        if (singRecordData.reverbType >= 0) {
            eqIndex = singRecordData.reverbType;
        }
        urlParam.addParam("eqIndex", eqIndex);

        // Volumes are sent halved as floats; a recordVolume of 80 gives micVol 40.0.
        urlParam.addParam("micVol", singRecordData.recordVolume * 50f / 100);
        urlParam.addParam("musicVol", singRecordData.musicVolume * 50f / 100);

        urlParam.addParam("musicPitch", singRecordData.musicPitch);

        urlParam.addParam("length", singRecordData.recordDuration);
        // The RC checkbox, forced off in initView for other logins, becomes 1 or 0.
        urlParam.addParam("shareToRC", mPublishRcCb.isChecked() ? "1" : "0");

        String chorusInfo;
        // A new chorus needs the lyric cut info for its song. If LyricUtils has none, the overlay
        // is hidden and nothing is sent, with no message to the user.
        if (isCreateChorus) {
            chorusInfo = LyricUtils.getCompleteLyricCutInfo(singRecordData.musicID);
            if (chorusInfo == null) {
                ll_uploading.setVisibility(View.GONE);
                return;
            }
            urlParam.addParam("chorusInfo", chorusInfo);
        } else {
            // For other uploads, isChorus compares recordModel numerically with the chorus
            // constant rather than testing a bit: any value at or above it sends 1.
            urlParam.addParam("isChorus", (singRecordData.recordModel >= SingRecordData.RECORD_MODEL_CHORUS) ? 1 : 0);
        }

        // Coordinates are sent as latitude,longitude only once a fix has arrived.
        if (mLocation != null) {
            StringBuffer sb = new StringBuffer();
            sb.append(mLocation.getLatitude()).append(",").append(mLocation.getLongitude());
            urlParam.addParam("location", sb.toString());
        }

        CharSequence cs = tv_location.getText();
        String no_location = getResources().getString(R.string.not_show_location);
        // The place text is sent unless it is empty or equals the label for not showing the
        // location.
        if (cs != null && cs.length() > 0 && !cs.toString().equals(no_location)) {
            urlParam.addParam("place", cs.toString());
        }

        // Builds the device label from manufacturer and model. The model keeps only the part after
        // its first underscore, or failing that its first hyphen. The manufacturer is put in front
        // unless the model already contains it, a case-sensitive check. For example, manufacturer
        // samsung and model SM-G900F give samsung G900F.
        StringBuilder sb = new StringBuilder(Build.MANUFACTURER);
        String model = Build.MODEL;
        if (model != null) {
            int index = model.indexOf("_");
            if (index < 0) {
                index = model.indexOf("-");
            }
            if (index >= 0 && model.length() > (index + 1)) {
                model = model.substring(index + 1);
            }

            if (model.contains(sb.toString())) {
                sb = new StringBuilder(model);
            } else {
                sb.append(' ').append(model);
            }
        }
        urlParam.addParam("device", sb.toString());

        // An MV whose fileAuth is already held from an earlier attempt skips the file upload. The
        // details call then posts mCurUrlParam, stored by that earlier attempt, rather than the
        // urlParam built here.
        if (!mIsMvMode) {
            doUploadSong(urlParam, uri);
        } else {
            if (Util.isEmptyStr(mMvFileAuth)) {
                doUploadSongMvFile(urlParam, uri);
            } else {
                doUploadSongMvData();
            }
        }
    }

    public void doUploadSong(URLParam urlParam, String uri) {
        // The parameters go base64-encoded in the query string, while the recording at uri is
        // handed to the uploader.
        String paramStr = urlParam.outputBase64Encode(true, true);
        String url = "http://api.music.example/?param=";
        // A fresh UploadThread is made for each attempt because its FutureTask runs only once; the
        // field lets cancelTransfers stop it and onUploadCompletion read its result.
        uploadThread = new UploadThread();
        uploadThread.init(url, uri, paramStr);
        uploadThread.setOnThreadCompletionListener(new OnCompletionListener<Long>() {
            @Override
            public void onCompletion(Long data) {
                onUploadCompletion();
            }
        });
        uploadThread.setOnProgressListener(this);
        uploadThread.start();
    }

    /**
     * MV upload state. mMvFileAuth holds the server's token for the sent file, and once set, later
     * attempts skip the file upload. mCurUrlParam keeps the parameters so the token can be added
     * after the file finishes. mUploadID is the FileUploadManager task id, -1 when none is
     * running.
     */
    private String mMvFileAuth = "";
    private URLParam mCurUrlParam = null;
    private int mUploadID = -1;

    public void doUploadSongMvFile(URLParam urlParam, String uri) {
        mCurUrlParam = urlParam;

        // Progress from the file upload feeds the shared onProgress display; a success reply must
        // carry a data object before the details call runs.
        mUploadID = FileUploadManager.inst().upload(SongCommitActivity.this, uri, new OnUploadStateListener() {
            @Override
            public void onProgress(long curSize, long totalSize) {
                SongCommitActivity.this.onProgress(Long.valueOf(curSize), Long.valueOf(totalSize));
            }

            @Override
            public void onSuccess(String result) {
                LogUtils.i("OnUploadStateListener => onSuccess " + result);
                HttpJsonResponse resp = new HttpJsonResponse(result);
                // Only a success reply with data goes on. The token is added to the stored
                // parameters only if it is non-empty, yet doUploadSongMvData runs either way.
                if (resp.isSuccess() && resp.has("data")) {
                    JSONObject data = resp.optJSONObject("data");
                    mMvFileAuth = data.optString("fileAuth");
                    // add to param.
                    if (mCurUrlParam != null && !Util.isEmptyStr(mMvFileAuth)) {
                        mCurUrlParam.addParam("fileAuth", mMvFileAuth);
                    }

                    doUploadSongMvData();
                } else {
                    // error.
                    onUploadMvFileError();
                    // Shows the raw response text as the tip.
                    TipHelper.showShort(result);
                }
            }

            @Override
            public void onFail(int errorCode, String result) {
                LogUtils.i("OnUploadStateListener => onFail index " + errorCode + " result " + result);
                onUploadMvFileError();
                TipHelper.showShort(result);
            }

            @Override
            public void onException(int errorCode, Exception e) {
                onUploadMvFileError();
            }

            // onExists and onCancel only log; neither hides the overlay.
            @Override
            public void onExists(List<UploadStateData> exists) {
                LogUtils.i("OnUploadStateListener => onExists");
            }

            @Override
            public void onCancel() {
                LogUtils.i("OnUploadStateListener => onCancel");
            }
        });
    }

    public void doUploadSongMvData() {
        // With no stored parameters, an empty param string is sent.
        String paramStr = (mCurUrlParam != null) ? mCurUrlParam.outputBase64Encode(true, true) : "";
        String url = "http://api.music.example/?param=";
        uploadThread = new UploadThread();
        // An empty uri makes UploadThread pick NoFileUploader, so only the parameters are posted.
        uploadThread.init(url, "", paramStr);
        uploadThread.setOnThreadCompletionListener(new OnCompletionListener<Long>() {
            @Override
            public void onCompletion(Long data) {
                onUploadCompletion();
            }
        });
        uploadThread.setOnProgressListener(this);
        uploadThread.start();
    }

    public void onUploadMvFileError() {
        // Clears the task id so cancelTransfers will not cancel it again, and hides the overlay;
        // mMvFileAuth stays empty, so a retry sends the file again.
        mUploadID = -1;
        ll_uploading.setVisibility(View.GONE);
        alertDialog = Alert.show(getString(R.string.title_tip),
                getString(R.string.upload_mv_file_error),
                getString(R.string.ok),
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                            alertDialog = null;
                        }
                    }
                });
    }

    @Override
    public void onProgress(Long curValue, Long allValue) {
        // The percentage is cur*100/all in long arithmetic, so 512 of 2048 shows 25%. When cur
        // reaches or passes all, including an all of 0, the values are pinned to 99 of 100; this
        // keeps 100% from showing before the server reply and avoids dividing by zero.
        long curValue_ = curValue.longValue();
        long allValue_ = allValue.longValue();
        if (curValue_ >= allValue_) {
            curValue_ = 99;
            allValue_ = 100;
        }

        int progress_ = (int) (curValue_ * 100 / allValue_);
        String progress = String.format("%d", progress_);
        String txt = progress + "%";
        tv_progress.setText(txt);
        mProgressWheel.setProgress(progress_);
    }

    public void onUploadCompletion() {
        // Each attempt is handled once: bUploaded is set below on the first pass and cleared only
        // by the next upload() call.
        if (bUploaded) {
            return;
        }

        // Takes the thread's result, which init preset to a code -1 JSON, so a run that never
        // finishes leaves that preset reply.
        String result = "";
        if (uploadThread != null) {
            result = uploadThread.result;
            uploadThread = null;
        }

        if (isUploading()) {
            ll_uploading.setVisibility(View.GONE);
        }

        // Cancels and clears any FileUploadManager task left from an MV attempt.
        FileUploadManager.inst().cancel(mUploadID);
        mUploadID = -1;

        // After a user cancel, no result dialog is shown and bUploaded stays false.
        if (bCancel) {
            return;
        }
        bUploaded = true;

        HttpJsonResponse resp = new HttpJsonResponse(result);
        if (resp.isSuccess()) {
            bPublished = true;
            ContentValues values = new ContentValues();
            // The server's songId, 0 if absent, is stored in the local row and used in the share
            // link and the invite messages.
            int songId = resp.optInt("songId", 0);
            values.put("publish", 1);    // 发布标识
            values.put("song_id", songId);

            // Each invited uid gets a chat message of type 11 whose content is the same JSON with
            // the song id, description, artist, cover and song name; the nick comes from the user
            // cache and is empty if that user is not cached.
            if (mData != null && mData.size() > 0) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("songID", String.valueOf(songId));
                    String desc = et_desc.getText().toString();
                    if (desc == null || desc.length() <= 0) {
                        desc = et_desc.getHint().toString();
                    }
                    jsonObject.put("desc", desc);
                    if (mInfo != null) {
                        jsonObject.put("oriArtist", mInfo.artist);
                        jsonObject.put("imageUrl", mInfo.icon);
                    }
                    jsonObject.put("songName", singRecordData.musicName);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSON failure returns before the local row update, the share and the
                    // success dialog.
                    return;
                }

                String jsonString = jsonObject.toString();
                for (int uid : mData) {
                    ChatInfo info = new ChatInfo();
                    info.type = 11;
                    UserInfo userInfo = UserInfoManager.getInstance().getCacheUserInfo(uid);
                    info.uid = uid;
                    info.name = userInfo != null ? userInfo.getNick() : "";
                    info.content = jsonString;
                    ChatMsgHelper.getInstance().sendMsg(info);
                }
            }

            // Marks the local record, matched by musicID and final file path, as published with
            // its server song id.
            LocalSongTable.update(values, singRecordData.musicID, singRecordData.finalMp3Path);

            // The Facebook share opens only if its box is checked, using the song page for this
            // songId.
            if (mPublishFbCb.isChecked()) {
                String url = "http://music.example/song/" + songId;
                shareToFacebook(url);
            }

            alertDialog = Alert.show(this,
                    getString(R.string.title_tip),
                    getString(R.string.commit_success),
                    getString(R.string.ok),
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                                alertDialog = null;
                            }
                            // RESULT_OK tells the caller the song was published, before this
                            // screen closes.
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
        } else {
            String msg = getString(R.string.upload_faild) + "(";
            // A negative result code chooses the network error text; any other failure chooses the
            // server error text.
            if (resp.result < 0) {
                msg += getString(R.string.net_error);
            } else {
                msg += getString(R.string.server_error);
            }
            msg += ")";

            alertDialog = Alert.show(this,
                    "",
                    msg,
                    getString(R.string.retry_now),
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                                alertDialog = null;
                            }

                            // Retry reruns every check in onUpload with a null view.
                            onUpload(null);
                        }
                    });
        }
    }

    public void shareToFacebook(String url) {
        // Builds a link share titled with the app name and opens the Facebook share dialog over
        // this activity.
        ShareLinkContent shareContent = new ShareLinkContent.Builder()
                .setContentTitle(getString(R.string.app_name))
                .setContentUrl(Uri.parse(url))
                .build();
        ShareDialog.show(this, shareContent);
    }

    /**
     * Runs one upload on a BaseThread by wrapping the callable in a FutureTask. init must be
     * called before start, because it installs that task as the runnable and presets the result.
     */
    class UploadThread extends BaseThread {
        private String uploadUrl;
        private String uri;
        private long fileSize = 0;
        private String params;
        public String result = "";
        HttpUploader uploader = null;
        Callable<String> callable = new Callable<String>() {
            @Override
            public String call() throws Exception {
                // An empty uri selects NoFileUploader for a post of parameters only; otherwise the
                // file's size is read for progress and HttpClientUploader sends the file.
                if (Util.isEmptyStr(uri)) {
                    uploader = new NoFileUploader();
                } else {
                    File file = new File(uri);
                    fileSize = file.length();
                    uploader = new HttpClientUploader();
                }

                uploader.init(uploadUrl, uri, "song", params, new OnProgressListener<Long, Long>() {
                    @Override
                    public void onProgress(Long value, Long allValue) {
                        // Progress is passed on through tiggerProgress as bytes sent out of the
                        // file size read above.
                        tiggerProgress(value.intValue(), (int) fileSize);
                    }
                });

                // Stores the reply for onUploadCompletion and clears uploader, so over() cancels
                // only an uploader that is still working.
                result = uploader.upload();
                uploader = null;

                return result;
            }
        };

        FutureTask<String> future = new FutureTask<String>(callable);

        public void init(String uploadUrl, String uri, String params) {
            this.uploadUrl = uploadUrl;
            this.uri = uri;
            this.params = params;
            // Preset reply, kept if the task is cancelled or never completes.
            result = "{\"code\":-1}";
            setRunnable(future);
        }

        @Override
        public void over() {
            // Cancels the task with interruption, then any active uploader, before BaseThread's
            // own shutdown.
            if (future != null) {
                future.cancel(true);
            }

            if (uploader != null) {
                uploader.cancel();
            }

            super.over();
        }

    }

    /**
     * Posts only the parameter string to the API endpoint. It ignores the url, uri and progress
     * listener it is given, so this path reports no progress, and cancel does nothing.
     */
    class NoFileUploader implements HttpUploader {
        private String uploadUrl;
        private String paramStr;
        public String result = "";

        @Override
        public boolean init(String uploadUrl, String uri, String name, String data, OnProgressListener<Long, Long> progress) {
            this.paramStr = data;
            return true;
        }

        @Override
        public String upload() {
            String url = "http://api.music.example/?param=";
            try {
                // Any exception is printed and leaves result empty.
                result = HttpUtil.readContentFromPost(url, paramStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public boolean isCancel() {
            return false;
        }

        @Override
        public void cancel() {
        }
    }

    /**
     * Stops any running transfer and hides the overlay; does nothing when no upload is shown.
     */
    public void onCancelUpload(View view) {
        if (isUploading()) {
            cancelTransfers();
            ll_uploading.setVisibility(View.GONE);
        }
    }

    private void cancelTransfers() {
        // Set first, so a completion callback that arrives during or after the stop returns
        // without showing a result.
        bCancel = true;

        if (uploadThread != null) {
            uploadThread.over();
        }

        // Cancels a FileUploadManager task only if one is running.
        if (mUploadID >= 0) {
            FileUploadManager.inst().cancel(mUploadID);
            mUploadID = -1;
        }
    }

    public void transferBackground(View view) {
    }

    /**
     * Asks before leaving an unpublished recording. OK finishes the screen; cancel only closes the
     * dialog.
     */
    public void showFinishAlert() {
        alertDialog = Alert.show(this.getContext(), getString(R.string.title_tip),
                getString(R.string.want_cancel_upload_song),
                getString(R.string.ok), getString(R.string.cancel),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        alertDialog = null;
                        finish();
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.invite_people_to_join: {
                // Passes the current selection, which is null before the first pick; the result
                // comes back in onActivityResult under REQUEST_CHOOSE_FRIENDS.
                Intent in = new Intent(ActivityManager.getInstance().currentActivity(), ChooseFriends.class);
                in.putExtra("data", mData);
                ActivityManager.startActivityForResult(in, REQUEST_CHOOSE_FRIENDS);
            }
            break;
            case R.id.location_layout: {
                // Hands the current fix and the displayed text to the picker; the text it returns
                // replaces tv_location.
                Intent intent = new Intent(this, ChooseLocationActivity.class);
                intent.putExtra("location", mLocation);
                intent.putExtra("text", tv_location.getText().toString());
                startActivityForResult(intent, REQUEST_CHOOSE_LOCATION);
            }
            break;
            case R.id.publish_to_rc_layout:
                mPublishRcCb.setChecked(!mPublishRcCb.isChecked());
                break;
            case R.id.publish_to_fb_layout:
                mPublishFbCb.setChecked(!mPublishFbCb.isChecked());
                break;
            case R.id.action_right:
                onUpload(v);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through goBack and always consumed, so it never falls through to the
        // default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void goBack() {
        // While uploading, back does nothing; the user must cancel the upload first.
        if (!isUploading()) {
            if (!bPublished) {
                showFinishAlert();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker changes nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CHOOSE_FRIENDS: {
                    // The new selection replaces the old one: the avatar row is rebuilt and the
                    // count updated, so 3 uids show the invite text with 3.
                    ArrayList<Integer> friends = data.getIntegerArrayListExtra("data");
                    mInviteNumTv.setText(getString(R.string.invite_many_people,
                            friends.size()));
                    mPeoplesLayout.removeAllViews();
                    for (int uid : friends) {
                        addPraiseView(uid);
                    }
                    mData = friends;
                    break;
                }
                case REQUEST_CHOOSE_LOCATION: {
                    String location = data.getStringExtra("result");
                    tv_location.setText(location);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * EventBus delivers ClientEvent here on the main thread because of the method name. A retry
     * event reruns onUpload; a success event closes the screen with RESULT_OK.
     */
    public void onEventMainThread(ClientEvent data) {
        switch (data.type) {
            case ClientEvent.B_UPLOAD_RETRY:
                LogUtils.d("upload retry");
                onUpload(null);
                break;
            case ClientEvent.B_UPLOAD_SUCCESS:
                LogUtils.d("upload Success");
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }

    private void addPraiseView(int uid) {
        addPraiseView(uid, true);
    }

    /**
     * Adds a 30dp avatar with a 10dp right margin, first telling MaxLinearLayout the child size
     * and gap. last appends it; otherwise it is inserted at the front.
     */
    private void addPraiseView(int uid, boolean last) {
        AvatarView avatarView = new AvatarView(this);
        avatarView.setUid(uid);
        avatarView.setImageResource(R.drawable.default_avatar);
        avatarView.loadAvatar(uid, false, 0);
        int width = Util.dip2px(this, 30);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
        int padding = Util.dip2px(this, 10);
        lp.rightMargin = padding;
        mPeoplesLayout.setChildSize(width, padding);
        mPeoplesLayout.requestLayout();
        if (last) {
            mPeoplesLayout.addView(avatarView, lp);
        } else {
            mPeoplesLayout.addView(avatarView, 0, lp);
        }
    }

    @Override
    protected void onActivityDestroy() {
        // Stops any transfer, so late completions return on bCancel, and undoes the EventBus and
        // location registrations made during creation.
        super.onActivityDestroy();
        cancelTransfers();
        EventBus.getDefault().unregister(this);
        LocationHelper.getInstance().removeLocationListener(mLocationListener);
    }
}
