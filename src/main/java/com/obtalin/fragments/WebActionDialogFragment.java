/*
 * A menu of actions for a web page whose share url newInstance stores as an argument. onCreateView
 * wires five buttons to this fragment. onClick handles Facebook share and copy link itself, does
 * nothing more for cancel, and passes any other button to the listener from setListener. In every
 * case it then closes the dialog.
 */
package com.obtalin.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.obtalin.R;
import com.obtalin.util.TipHelper;

/**
 * Menu of the web page screen. Share to friends and refresh go to the host's listener; Facebook
 * share and copy link act on the page's share url.
 */
public class WebActionDialogFragment extends NormalDialogFragment implements View.OnClickListener {
    private View.OnClickListener mListener;

    public static WebActionDialogFragment newInstance(String shareUrl) {
        WebActionDialogFragment fragment = new WebActionDialogFragment();
        Bundle args = new Bundle();
        args.putString("url", shareUrl);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(View.OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_web_action, container, false);
        // Every id here must exist in dialog_web_action, since each findViewById result is used
        // without a check.
        int[] ids = {R.id.btn_share_friend, R.id.btn_share_fb, R.id.btn_copy_link, R.id.btn_refresh, R.id.btn_cancel};
        for (int id : ids) {
            view.findViewById(id).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // The url is read from the arguments on each click, so it is still there after the
        // fragment is recreated.
        String url = getArguments().getString("url");
        switch (v.getId()) {
            case R.id.btn_share_fb:
                // Opens the Facebook share dialog with the url as the linked content.
                ShareDialog.show(getActivity(), new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).build());
                break;
            case R.id.btn_copy_link:
                ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip is plain text with no label.
                cm.setPrimaryClip(ClipData.newPlainText(null, url));
                TipHelper.showShort(R.string.copy_over, Gravity.CENTER);
                break;
            case R.id.btn_cancel:
                break;
            // Share to friends and refresh end up here; the host decides what they do, and nothing
            // happens if no listener is set.
            default:
                if (mListener != null) {
                    mListener.onClick(v);
                }
        }
        // Reached after every branch, so each button closes the menu.
        dismissAllowingStateLoss();
    }
}
