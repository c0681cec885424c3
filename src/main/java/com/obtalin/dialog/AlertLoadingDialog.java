/*
 * Shows a progress dialog whose title and cancelability come from the newInstance arguments and
 * are applied when the view is inflated. setTitle and setProgressText update the text views
 * afterwards. A stored negative listener is invoked with a null view when the user cancels the
 * dialog.
 */
package com.obtalin.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtalin.R;

public class AlertLoadingDialog extends android.support.v4.app.DialogFragment implements View.OnClickListener {
    private View.OnClickListener negativeClickListener;
    TextView titleText;
    TextView tv_progress;
    public static AlertLoadingDialog newInstance( String title, boolean bCancelable){
        AlertLoadingDialog dialog = new AlertLoadingDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean("cancelable", bCancelable);
        dialog.setArguments(args);
        return dialog;
    }

    public void setLisenter(View.OnClickListener cancelClicker) {

        setNegativeClickListener(cancelClicker);

    }
    /**
     * Has effect only once onCreateView has assigned titleText; earlier calls are dropped rather
     * than stored. A null string is shown as empty, and setProgressText follows the same rules.
     */
    public void setTitle(String str){
        if(titleText!=null) {
            titleText.setText(str==null?"":str);
        }
    }
    public void setProgressText(String str){
        if(tv_progress!=null) {
            tv_progress.setText(str==null?"":str);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_loading_alert, container, false);
        // A missing cancelable flag defaults to true, so the back key and touches outside the
        // dialog can cancel it.
        boolean bCancel = getArguments().getBoolean("cancelable", true);
        setCancelable(bCancel);
        titleText = (TextView) v.findViewById(R.id.title);
        String title = getArguments().getString("title", "");
        // An empty title keeps whatever text the layout defines.
        if( !TextUtils.isEmpty(title)) titleText.setText(title);
        tv_progress = (TextView) v.findViewById(R.id.tv_progress);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    public void setNegativeClickListener(View.OnClickListener negativeClickListener) {
        this.negativeClickListener = negativeClickListener;
    }

    @Override
    public void onClick(View v) {
        dismiss();

    }

    @Override
    public void onCancel(DialogInterface dialog){
        // The listener receives null as its view, so it must not dereference that argument.
        if(negativeClickListener != null) negativeClickListener.onClick(null);
    }
}
