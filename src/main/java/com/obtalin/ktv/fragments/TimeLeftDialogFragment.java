/*
 * Shows a centred dialog with a per-second countdown, starting from the "second" argument, or 10
 * when it is absent. Pressing confirm reports true to a ResultListener, and running out reports
 * false. The listener is taken from the parent fragment or, failing that, the activity. Each tick
 * posts the next one on the root view, and the finished flag set in onDestroyView makes any
 * pending tick return without acting.
 */
package com.obtalin.ktv.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.fragments.NormalDialogFragment;

public class TimeLeftDialogFragment extends NormalDialogFragment {
    private TextView countdownText;
    private int secondsLeft;
    private ResultListener listener;
    private boolean finished;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The parent fragment wins over the activity; if neither implements the interface, the
        // result is simply not delivered.
        if (getParentFragment() instanceof ResultListener) {
            listener = (ResultListener) getParentFragment();
        } else if (getActivity() instanceof ResultListener) {
            listener = (ResultListener) getActivity();
        }
        View view = inflater.inflate(R.layout.fragment_time_left, container, false);
        initViews(view);
        startCountdown(view);
        return view;
    }

    private void startCountdown(final View rootView) {
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stops the chain once the view is destroyed, so a late tick neither touches the
                // view nor reports a timeout.
                if (finished) {
                    return;
                }
                // Trace from 10: the text shows 9 after one second and 0 after ten, which still
                // schedules another tick. After eleven seconds it shows -1s and the dialog closes
                // with false.
                secondsLeft--;
                countdownText.setText(secondsLeft+"s");
                if (secondsLeft>=0) {
                    startCountdown(rootView);
                } else {
                    dismissAllowingStateLoss();
                    if (null != listener) {
                        listener.onResult(false);
                    }
                }
            }
        }, 1000);
    }

    private void initViews(final View view) {
        // Needs non-null arguments; a missing "second" key falls back to 10.
        secondsLeft = getArguments().getInt("second", 10);
        TextView countDown = (TextView) view.findViewById(R.id.time_left_tv);
        countDown.setText(secondsLeft+"s");
        this.countdownText = countDown;
        view.findViewById(R.id.confirm_to_sing_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
                if (null != listener) {
                    // Confirming reports true. The dismissal destroys the view, which sets
                    // finished, so the countdown cannot also report false afterwards.
                    listener.onResult(true);
                }
            }
        });
    }

    interface ResultListener {
        /**
         * true means the user chose to sing, and false means time ran out.
         */
        void onResult(boolean toSing);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Marks the countdown as over so the posted runnable stops on its next run.
        finished = true;
    }

    protected boolean isCancelableOnOutside() {
        return false;
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected int getWindowAnimations() {
        return R.style.CenterInOutAnimation;
    }
}
