/*
 * Reads the song and a duration text from its arguments, shows them as the title, and sends all
 * three button clicks to onClick. The friend button builds a JSON share payload and opens
 * ContactActivity with it. The Facebook button opens the SDK's ShareDialog with a link to the song
 * and reports the outcome through mCallbackManager. Every click, cancel included, ends by
 * dismissing the dialog.
 */
package com.obtalin.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.obtalin.R;
import com.obtalin.activity.ContactActivity;
import com.obtalin.controller.LoginController;
import com.obtalin.model.SongSummary;
import com.obtalin.util.TipHelper;
import com.utils.LogUtils;

import org.json.JSONObject;

/**
 * Bottom dialog that shares a work to a friend (IM) or to Facebook. The host passes its
 * onActivityResult on, so the Facebook result reaches the callback.
 */
public class ShareDialogFragment extends NormalDialogFragment implements View.OnClickListener {
    /**
     * Created with the fragment, so it already exists when onActivityResult arrives.
     */
    private CallbackManager mCallbackManager = CallbackManager.Factory.create();
    private SongSummary mSong;

    public static ShareDialogFragment newFragment(SongSummary song, String duration) {
        ShareDialogFragment fragment = new ShareDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("song", song);
        args.putString("duration", duration);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_share, container, false);
        // onClick relies on this, so it needs onCreateView to have run.
        mSong = getArguments().getParcelable("song");
        ((TextView) view.findViewById(R.id.tv_title)).setText(mSong.songName + " " + getArguments().getString("duration"));
        view.findViewById(R.id.btn_share_friend).setOnClickListener(this);
        view.findViewById(R.id.btn_share_fb).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_share_friend:
                // When the check returns true the share is skipped and control goes on to the
                // dismiss below.
                if (LoginController.getInstance().checkGuestLogin(true)) {
                    break;
                }
                try {
                    // A numeric shareUrl marks a song for the chat message.
                    JSONObject json = new JSONObject();
                    json.put("shareTitle", getString(R.string.share_song_to_you));
                    json.put("shareContent", mSong.songName);
                    json.put("shareImageUrl", mSong.singerImg);
                    json.put("shareUrl", String.valueOf(mSong.songID));
                    json.put("shareSinger", mSong.singerNick);
                    Intent intent = new Intent(getActivity(), ContactActivity.class);
                    // The whole payload travels as JSON text in the "content" extra.
                    intent.putExtra("content", json.toString());
                    startActivity(intent);
                } catch (Exception e) {
                    // A failure is only logged; the dialog is still dismissed.
                    LogUtils.e(e);
                }
                break;
            case R.id.btn_share_fb:
                // Each tap builds a new ShareDialog and registers its callback on the same
                // manager.
                ShareDialog dialog = new ShareDialog(getActivity());
                dialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        TipHelper.showShort(R.string.share_success);
                    }

                    @Override
                    public void onCancel() {
                        TipHelper.showShort(R.string.share_cancel);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        TipHelper.showShort(R.string.share_failed);
                    }
                });
                // The title is the app name and the link ends with the song ID, so songID 42 gives
                // a link ending in /song/42.
                dialog.show(new ShareLinkContent.Builder().setContentTitle(getString(R.string.app_name))
                        .setContentUrl(Uri.parse("http://singapp.example/song/" + mSong.songID)).build());
                break;
        }
        // Used because the fragment's state may already be saved when a click comes in, and a
        // plain dismiss would then throw.
        dismissAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after super; the manager hands the result to the callback that ShareDialog
        // registered for that request code.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
