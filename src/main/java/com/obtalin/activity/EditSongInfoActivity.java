/*
 * Lets the user edit a song's description and, when its melodyId is 0, its name. The SongSummary
 * arrives as the "songInfo" intent extra, and the screen finishes if it is missing. Commit
 * disables itself, validates, sends the edit through SongDataMgr and shows a loading dialog. The
 * reply comes later as a ClientEvent of type B_EDIT_SONG on EventBus. That reply re-enables
 * commit, closes the dialog and, on success, returns the updated summary with RESULT_OK.
 * Registration in onActivityCreate and unregistration in onActivityDestroy bound when replies are
 * received.
 */
package com.obtalin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.dialog.AlertLoadingDialog;
import com.obtalin.event.ClientEvent;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.model.SongSummary;
import com.obtalin.util.Alert;
import com.obtalin.util.TipHelper;
import com.obtalin.util.Util;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EditSongInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Serves both as the input cap on the description field and as the denominator in the counter
     * text.
     */
    public static int DESC_WORD_LIMIT = 140;

    private EditText et_desc;
    private EditText mNameEt;
    private TextView tv_limit_tips;
    private View mCommitView;
    /**
     * Set only once a request is sent; the event handler dismisses it.
     */
    private AlertLoadingDialog mDialog;
    private AlertDialog alertDialog;
    private SongSummary mSongSummary;
    /**
     * Holds the unencoded description between sending and the success reply, because the sent copy
     * is URL-encoded.
     */
    private String mPendingDesc;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_song_info);
        initViews();
        EventBus.getDefault().register(this);
    }

    private void initViews(){

        findTextViewById(R.id.action_title).setText(R.string.song_edit);

        SongSummary songSummary = getIntent().getParcelableExtra("songInfo");
        mSongSummary = songSummary;
        if(songSummary == null){
            finish();
        }else{
            // A melodyId of 0 makes the song name editable. mNameEt is only set in that case, and
            // uploadEdit reads it only under the same check.
            if (songSummary.melodyId == 0){
                findViewById(R.id.ll_song_name).setVisibility(View.VISIBLE);
                EditText nameEt = findEditTextById(R.id.et_song_name);
                nameEt.setText(songSummary.songName);
                mNameEt = nameEt;
            }
            et_desc = findEditTextById(R.id.et_desc);
            et_desc.setText(songSummary.desc);
            tv_limit_tips = (TextView) findViewById(R.id.tv_limit_tips);
            // Shows the counter for the initial text before the change listener exists.
            checkLeftWords();

            // Caps further input at 140 characters, counted in UTF-16 units.
            et_desc.setFilters(new InputFilter[]{new InputFilter.LengthFilter(DESC_WORD_LIMIT)});

            et_desc.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Refreshes the counter on every edit, for example "12/140".
                    checkLeftWords();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            TextView rightView = findTextViewById(R.id.action_right);
            rightView.setText(R.string.commit);
            rightView.setOnClickListener(this);
            rightView.setVisibility(View.VISIBLE);
            mCommitView = rightView;
        }

    }

    private void checkLeftWords(){
        Editable editable = et_desc.getText();
        int len = editable.length();
        tv_limit_tips.setText(String.format("%d/%d", len, DESC_WORD_LIMIT));
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.action_right:
                // Disabled to stop a second submit. Every early return in uploadEdit, the reply
                // event and the dialog's negative button re-enable it.
                v.setEnabled(false);
                uploadEdit();
                break;
            default:
                break;
        }

    }

    public void onEventMainThread(ClientEvent event) {
        switch (event.type) {
            case ClientEvent.B_EDIT_SONG:
                mCommitView.setEnabled(true);
                mDialog.dismissAllowingStateLoss();
                // event.data carries a Boolean, where true means the edit was accepted.
                boolean flag = (Boolean) event.data;
                if(flag){
                    // Only the description is copied back into the stored summary.
                    mSongSummary.desc = mPendingDesc;
                    alertDialog = Alert.show(this,
                            getString(R.string.title_tip),
                            getString(R.string.song_edit_success),
                            getString(R.string.ok),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (alertDialog != null) {
                                        alertDialog.dismiss();
                                    }
                                    Intent intent = new Intent();
                                    // Returns the summary under the same "songInfo" key it was
                                    // read from, so the caller can replace its copy.
                                    intent.putExtra("songInfo", mSongSummary);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });
                } else {
                    // The screen stays open with commit re-enabled, so the user can retry.
                    TipHelper.showShort(R.string.song_edit_failed);
                }
                break;
        }
    }

    private void uploadEdit(){
        String songName = null;
        // Validation order is name emptiness (only when the name is editable), then description
        // emptiness, then an unchanged check.
        if (mSongSummary.melodyId == 0){
            songName = mNameEt.getText().toString();
            if (Util.isEmptyStr(songName)){
                TipHelper.showShort(R.string.pls_input_song_name, Gravity.CENTER);
                mCommitView.setEnabled(true);
                return;
            }
        }
        String desc = et_desc.getText().toString();
        if(Util.isEmptyStr(desc)){
            mCommitView.setEnabled(true);
            TipHelper.showShort(R.string.pls_input_song_desc, Gravity.CENTER);
        }else if(desc.equals(mSongSummary.desc) && (songName == null || songName.equals(mSongSummary.songName))){
            mCommitView.setEnabled(true);
            TipHelper.showShort(R.string.song_edit_not_change, Gravity.CENTER);
        }else{
            // The stored summary gets the plain text once the request succeeds. Only the copy sent is
            // URL-encoded as UTF-8; the song name is sent as typed.
            mPendingDesc = desc;
            try {
                // UTF-8 is a charset every Java platform supports, so the empty catch is not
                // reached in practice.
                desc = URLEncoder.encode(desc, "utf-8");
            } catch (UnsupportedEncodingException e) {
            }
            // The call returns before the result is known; the outcome arrives through
            // onEventMainThread.
            SongDataMgr.getInstance().editSongDesc(mSongSummary.songID, desc, songName);

            AlertLoadingDialog dialog = AlertLoadingDialog.newInstance(getString(R.string.song_editing), true);
            // Cancelling the dialog only re-enables commit.
            dialog.setNegativeClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mCommitView.setEnabled(true);
                }
            });
            mDialog = dialog;
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(dialog, "AlertLoadingDialog");
            // Allows the dialog to be added even if the activity's state has already been saved.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        // Unregisters so no further edit replies reach this activity, then closes any loading
        // dialog still showing.
        EventBus.getDefault().unregister(this);
        if(mDialog != null){
            mDialog.dismissAllowingStateLoss();
        }
    }
}
