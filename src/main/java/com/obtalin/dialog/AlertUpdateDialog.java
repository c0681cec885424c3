/*
 * Presents an app update prompt. setVersion supplies the version and change log before the dialog
 * starts. onStart formats them into the body text and binds both buttons to this fragment. onClick
 * forwards each press to the matching stored listener and reports an analytics event. The dialog
 * cannot be cancelled by back or by an outside touch, and onClick does not dismiss it, so closing
 * it is left to the listeners.
 */
package com.obtalin.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.manager.GoogleAnalyticsManager;
import com.obtalin.util.Util;
import com.utils.LogUtils;

public class AlertUpdateDialog extends android.support.v4.app.DialogFragment implements View.OnClickListener {
    public static final String TAG="AlertUpdateDialog";
    private View.OnClickListener positiveClickListener;
    private View.OnClickListener negativeClickListener;
    private Button btn_confirm;
    private View btn_cancel;
    private String version="";
    private String changeLog="";
    /**
     * Kept so that a setCancelButtonEnabled call made before onStart still applies when the button
     * is found.
     */
    private boolean bCancelButtonEnabled=true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_update_alert, container, false);
        setCancelable(false);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        TextView newVersionTxt = (TextView)getView().findViewById(R.id.tv_version);
        String txt=String.format(getString(R.string.app_update_changelog),this.version);
        // With no change log, the body lists two generic numbered entries taken from string
        // resources.
        if(Util.isEmptyStr(changeLog)){
            txt+="\n1."+String.format(getString(R.string.fix_some_bugs));
            txt+="\n2."+String.format(getString(R.string.improve_performance));
        }else{
            // Each backslash followed by n becomes a real newline, then one pass turns each
            // non-overlapping pair of newlines into one, so two consecutive breaks end as one and
            // three end as two.
            changeLog=changeLog.replace("\\n", "\n");
            changeLog=changeLog.replace("\n\n","\n");
            txt+="\n"+changeLog;
        }
        newVersionTxt.setText(txt);
        btn_confirm=(Button)getView().findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);
        btn_cancel=getView().findViewById(R.id.btn_cancel);
        btn_cancel.setEnabled(this.bCancelButtonEnabled);
        btn_cancel.setOnClickListener(this);


    }
    public void setPositiveClickListener(View.OnClickListener positiveClickListener) {
        this.positiveClickListener = positiveClickListener;
    }

    public void setNegativeClickListener(View.OnClickListener negativeClickListener) {
        this.negativeClickListener = negativeClickListener;
    }
    public void setVersion(String ver,String changelog){
         this.version=ver;
         this.changeLog=changelog;
    }
    public void setCancelButtonEnabled(boolean enabled){
        this.bCancelButtonEnabled=enabled;
        if(btn_cancel!=null){
            btn_cancel.setEnabled(enabled);
        }
    }
    /**
     * btn_confirm is assigned in onStart, so this method and setConfirmButtonText work only after
     * the dialog has started.
     */
    public void setConfirmButtonEnabled(boolean enabled){
        btn_confirm.setEnabled(enabled);
    }
    public void setConfirmButtonText(int strId){
        String txt=getString(strId);
        btn_confirm.setText(txt);
    }
    @Override
    public void onClick(View v) {
        // The analytics label is the installed app's version code from AppData, not the version
        // being offered; each event is sent with value 1, and the action string tells cancel from
        // confirm.
        String ver = ""+AppData.getInstance().versionInfo.versionCode;
        if(v.getId()==btn_cancel.getId()) {
            LogUtils.d(TAG, "cancel update app");
            if (negativeClickListener != null) negativeClickListener.onClick(v);
            GoogleAnalyticsManager.getInstance().gaSendEvent("版本更新",
                    "忽略更新", ver, (long) 1);
        }else if(v.getId()==btn_confirm.getId()) {
            LogUtils.d(TAG,"confirm update app");
            if (positiveClickListener != null) positiveClickListener.onClick(v);
            GoogleAnalyticsManager.getInstance().gaSendEvent("版本更新",
                    "下載更新", ver, (long) 1);

        }

    }

}
