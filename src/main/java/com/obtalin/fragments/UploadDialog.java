/*
 * Shows an upload percentage in a dialog and passes its two buttons to listeners that the caller
 * sets. show() attaches the dialog through the current activity's fragment manager. setProgress
 * stores the value and, once a view exists, posts the redraw to the view's thread. onCreateView
 * draws whatever value was stored before the view existed. The background button also closes the
 * dialog, while the cancel button only calls its listener.
 */
package com.obtalin.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.manager.ActivityManager;

/**
 * Upload progress shown by UploadService on the current activity, with "continue in background"
 * and cancel buttons.
 */
public class UploadDialog extends DialogFragment {
    /**
     * Either listener may stay null; the click handlers check before calling.
     */
    private View.OnClickListener mTransferBgListener, mCancelListener;
    private int mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);
        // Back presses and outside taps cannot close it, so one of the buttons has to end it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_upload, container, false);
        view.findViewById(R.id.btn_transfer_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTransferBgListener != null) {
                    mTransferBgListener.onClick(v);
                }
                dismissAllowingStateLoss();
            }
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCancelListener != null) {
                    mCancelListener.onClick(v);
                }
            }
        });
        showProgress(view);
        return view;
    }

    public void setTransferBgListener(View.OnClickListener listener) {
        mTransferBgListener = listener;
    }

    public void setCancelListener(View.OnClickListener listener) {
        mCancelListener = listener;
    }

    public void show() {
        FragmentActivity activity = (FragmentActivity) ActivityManager.getInstance().currentActivity();
        // The dialog is added as a tagged fragment and committed with state loss allowed, so
        // showing it does not fail after the activity has saved its state.
        activity.getSupportFragmentManager().beginTransaction().add(this, "uploadDialog").commitAllowingStateLoss();
    }

    /**
     * Percent, 0-100. May be called from the upload thread.
     */
    public void setProgress(int progress) {
        // Stored before any view check, so a view created later still shows this value through
        // onCreateView.
        mProgress = progress;
        final View view = getView();
        if (view != null) {
            // The redraw is posted to the view because the views must not be touched from the
            // upload thread.
            view.post(new Runnable() {
                @Override
                public void run() {
                    showProgress(view);
                }
            });
        }
    }

    private void showProgress(View view) {
        ((ProgressBar) view.findViewById(R.id.pb_upload)).setProgress(mProgress);
        ((TextView) view.findViewById(R.id.tv_progress)).setText(mProgress + "%");
    }
}
