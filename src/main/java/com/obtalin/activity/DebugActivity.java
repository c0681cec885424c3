/*
 * Debug screen that shows the device id and the app's signature string; a long press on the
 * signature copies it to the clipboard. A button opens the typed URL in WebViewActivity, and a row
 * click shows or hides the AudioSettingFragment declared in the layout. Two checkbox rows are
 * first set from the Configure singleton, and each click flips the checkbox and writes the new
 * state straight back to Configure, so the switches take effect without a save step.
 */
package com.obtalin.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.fragments.AudioSettingFragment;

public class DebugActivity extends BaseActivity {
    private AudioSettingFragment mAudioSettingFragment = null;

    /**
     * onActivityCreate inflates the layout returned here before initViews looks up its views by
     * id.
     */
    public int getLayoutRes(){
        return R.layout.activity_debug;
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(getLayoutRes());
        initViews();
    }

    protected void initViews(){
        findTextViewById(R.id.action_title).setText(R.string.debug_mode);

        findTextViewById(R.id.tv_uuid).setText(AppApplication.getContext().getDeviceId_2());
        TextView signTv = findTextViewById(R.id.sign_info);
        signTv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Copies the text as displayed, meaning the signature with its trailing newline
                // removed, under the clip label "sign".
                ClipboardManager cm = (ClipboardManager) AppApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("sign", ((TextView)view).getText());
                cm.setPrimaryClip(clip);
                return true;
            }
        });
        String sign = AppApplication.getContext().checkSignature();
        StringBuffer sb = new StringBuffer(sign);
        // Drops at most one trailing newline, so "AB\n" becomes "AB" and "AB\n\n" becomes "AB\n".
        if(sign.endsWith("\n")){
            sb.deleteCharAt(sign.length() - 1);
        }
        signTv.setText(sb.toString());

        Button btn_open_url = findButtonById(R.id.btn_open_url);
        btn_open_url.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL is read at click time and passed on unvalidated, so an empty field still
                // starts the WebView screen.
                EditText et_url = findEditTextById(R.id.et_url);
                String url = et_url.getText().toString();
                startWebViewActivity("WebView", url);
            }
        });

        mAudioSettingFragment = (AudioSettingFragment) getSupportFragmentManager().findFragmentById(R.id.fg_sing_setting);
        // Starts hidden; the row click below picks the opposite visibility based on the fragment's
        // isVisible().
        mAudioSettingFragment.setVisible(View.GONE);
        findViewById(R.id.ll_setting_audio).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(mAudioSettingFragment.isVisible()){
                    mAudioSettingFragment.setVisible(View.GONE);
                }else{
                    mAudioSettingFragment.setVisible(View.VISIBLE);
                }
            }
        });

        CheckBox cb_use_original = findCheckBoxById(R.id.cb_use_original);
        cb_use_original.setChecked(Configure.ins().isSingUseOriginal());
        findViewById(R.id.ll_use_original_mode).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The whole row acts as the toggle: it flips the checkbox, then stores the new
                // checked state, so the view and Configure stay equal.
                CheckBox cb = findCheckBoxById(R.id.cb_use_original);
                cb.setChecked(!cb.isChecked());
                Configure.ins().setSingUseOriginal(cb.isChecked());
            }
        });


        CheckBox cb_aac = findCheckBoxById(R.id.cb_use_aac);
        cb_aac.setChecked(Configure.ins().isUseAacFormat());
        findViewById(R.id.layout_use_aac).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Same pattern as the original-mode row: flip first, then persist the flipped
                // value.
                CheckBox cb_aac = findCheckBoxById(R.id.cb_use_aac);
                cb_aac.setChecked(!cb_aac.isChecked());
                Configure.ins().setUseAacFormat(cb_aac.isChecked());
            }
        });

    }

    /**
     * 打开WebView
     */
    public void startWebViewActivity(String title, String url) {
        // WebViewActivity reads the URL, title and back-behaviour from these extra keys.
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("ACTION_WEBVIEW_URL", url);
        intent.putExtra("ACTION_WEBVIEW_TITLE", title);
        intent.putExtra("ACTION_WEBVIEW_BACK_TYPE", WebViewActivity.BACK_ACTIVITY);
        startActivity(intent);
    }
}
