/*
 * Lets the user forward a shared item to a chat contact. newInstance stores a ChatInfo whose
 * content is a JSON share payload. onCreate parses that payload into the title, text, image and
 * singer that onCreateView shows, and the confirm button sends it through ChatMsgHelper. An
 * optional typed note goes out as a second message, after which the keyboard is hidden and the
 * whole host activity is finished. show attaches the dialog to the activity that ActivityManager
 * reports as current.
 */
package com.obtalin.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.R;
import com.obtalin.im.model.ChatInfo;
import com.obtalin.im.utils.ChatMsgHelper;
import com.obtalin.manager.ActivityManager;
import com.obtalin.util.StringUtils;
import com.utils.LogUtils;

import org.json.JSONObject;

public class ShareToFriendDialog extends DialogFragment implements View.OnClickListener {
    private EditText edtMsg;
    private ChatMsgHelper mMsgHelper = ChatMsgHelper.getInstance();
    private ChatInfo info;
    private String title, content, imgUrl, singer;

    public static ShareToFriendDialog newInstance(ChatInfo info) {
        ShareToFriendDialog dialog = new ShareToFriendDialog();

        Bundle args = new Bundle();
        args.putSerializable("info", info);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);
        try{
        info = (ChatInfo) getArguments().getSerializable("info");
        // optString yields an empty string for absent keys, so only malformed JSON or missing info
        // reaches the catch, leaving the remaining fields null.
        JSONObject json = new JSONObject(info.content);
        title = json.optString("shareTitle");
        content = json.optString("shareContent");
        imgUrl = json.optString("shareImageUrl");
        singer = json.optString("shareSinger");
        String url = json.optString("shareUrl");
        // The share message type depends on shareUrl: 9 when StringUtils.isNumeric accepts it, 7
        // otherwise; the type is written onto the ChatInfo that confirm later sends.
        if(StringUtils.isNumeric(url)) {
            info.type = 9;
        } else {
            info.type = 7;
        }
        }catch(Exception e){
            LogUtils.e(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_share_to_friend, container, false);
        TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        TextView tvContent = (TextView) v.findViewById(R.id.tv_content);
        tvContent.setText(content);
        // The singer line keeps its layout visibility unless a singer name is present.
        if(!TextUtils.isEmpty(singer)) {
            TextView tvSinger = (TextView) v.findViewById(R.id.tv_singer);
            tvSinger.setVisibility(View.VISIBLE);
            tvSinger.setText(singer);
        }
        ImageView iv = (ImageView) v.findViewById(R.id.iv_img);
        if(!TextUtils.isEmpty(imgUrl)) {
            ImageLoader.getInstance().displayImage(imgUrl, iv);
        }
        edtMsg = (EditText) v.findViewById(R.id.edt_msg);
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);
        v.findViewById(R.id.btn_confirm).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_confirm:
                // The share is always sent first; the note follows only if it has non-whitespace
                // text, as a type 1 message addressed to the same uid and name.
                mMsgHelper.sendMsg(info);
                String str = edtMsg.getText().toString();
                if (str.trim().length() > 0) {
                    ChatInfo msg = new ChatInfo();
                    msg.type = 1;
                    msg.uid = info.uid;
                    msg.name = info.name;
                    msg.content = str;
                    mMsgHelper.sendMsg(msg);
                }
                // Hides the soft keyboard attached to the note field before the activity is
                // finished.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(edtMsg.getWindowToken(), 0);
                }
                // Confirm ends the host activity rather than only dismissing the dialog.
                getActivity().finish();
                break;
            default:
                break;
        }
    }

    public void show() {
        // Precondition: the current activity must be a FragmentActivity, or the cast throws.
        Context ctx = ActivityManager.getInstance().currentActivity();
        FragmentTransaction ft = ((FragmentActivity) ctx).getSupportFragmentManager().beginTransaction();
        ft.add(this, "shareToFriendDialog");
        ft.commitAllowingStateLoss();
    }

    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }
}
