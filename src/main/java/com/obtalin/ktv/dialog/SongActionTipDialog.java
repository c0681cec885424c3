/*
 * Shows a cancellable-only-by-button prompt with a one-second countdown, and skips the current
 * song through KtvManager2 when time runs out or the user picks cancel. The countdown is driven by
 * a Handler that posts delayed messages to itself and starts in onActivityCreated. The shared
 * dismissed flag, set by dismiss and onDestroy, stops any tick that is still queued. Callers can
 * attach a SongActionListener to be told about the action and cancel buttons.
 */
package com.obtalin.ktv.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.dialog.BaseCustomDialog;
import com.obtalin.ktv.KtvManager;
import com.obtalin.ktv.KtvManager2;

public class SongActionTipDialog extends BaseCustomDialog implements View.OnClickListener {
    private TextView tipsView;
    /**
     * Remaining seconds; it is overwritten from the "initTime" argument in onCreate and counts
     * down once per tick.
     */
    private int countdown = 10;
    private final long tickInterval = 1000;
    /**
     * Once true, queued ticks return without touching the views or skipping the song again.
     */
    private boolean dismissed;

    /**
     * Each message shows the current count, decrements it and schedules the next tick. With
     * initTime 3 the ticks show 3, 2, 1, 0 one second apart, and on the fifth tick the count is
     * -1, so the song is skipped and the dialog closes without scheduling another tick.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (dismissed) {
                return;
            }

            // The timeout branch sets dismissed before skipping so that no later message can skip
            // a second time.
            if (countdown < 0) {
                countdown = 10;
                dismissed = true;
                KtvManager.getInstance().showTip(getString(R.string.skip_you_prompt));
                skipSong();
                dismiss();
            } else {
                sendEmptyMessageDelayed(0, tickInterval);
            }

            tipsView.setText(getString(R.string.song_action_tips, String.valueOf(countdown)));
            countdown--;
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(false);
        setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Fallback of 10 matches the default newInstance applies.
        countdown = getArguments().getInt("initTime", 10);
    }

    public static SongActionTipDialog newInstance(int initialTime) {
        SongActionTipDialog dialog = new SongActionTipDialog();
        Bundle args = new Bundle();
        // Zero or negative start times are replaced with 10 seconds.
        args.putInt("initTime", initialTime <= 0 ? 10 : initialTime);
        dialog.setArguments(args);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_song_action_tip, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tipsView = (TextView) findView(R.id.tips);
        findView(R.id.action).setOnClickListener(this);
        findView(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first tick runs immediately, which is why it shows the full initial count.
        timerHandler.sendEmptyMessage(0);
    }

    public SongActionTipDialog setListener(SongActionListener listener) {
        this.listener = listener;
        return this;
    }

    private SongActionListener listener;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.touch:
            // Cancel both notifies the listener and skips the song; the listener is called first.
            case R.id.cancel:
                if (listener != null) {
                    listener.onCancel(v);
                }
                skipSong();
                dismiss();
                break;
            case R.id.action:
                if (listener != null) {
                    listener.onAction(v);
                }
                // The action button only notifies the listener and closes; the song is not
                // skipped.
                dismiss();
                break;
        }
    }

    @Override
    public void dismiss() {
        // Routes every dismiss, including the timer's, through the state-loss-tolerant variant, so
        // a timeout that fires after state is saved does not throw.
        super.dismissAllowingStateLoss();
        dismissed = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also covers teardown without dismiss, so a pending tick cannot reach destroyed views.
        dismissed = true;
    }

    public interface SongActionListener {
        void onAction(View v);

        void onCancel(View v);
    }

    private void skipSong() {
        KtvManager2.getInstance().skipSong();
    }
}
