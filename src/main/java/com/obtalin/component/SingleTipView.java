/*
 * Text view that plays queued messages one at a time, with each message applying itself to the
 * view, and goes GONE when the queue runs dry. Each message shown posts the next step, with a
 * shorter delay the more messages are waiting. The view slides in from the left only when it turns
 * visible.
 */
package com.obtalin.component;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.utils.Logger;

import java.util.LinkedList;

/**
 * 跑马灯扩展类
 */
public class SingleTipView extends AppCompatTextView {

    private boolean showing;
    /**
     * Each run shows the next message or, if the queue is empty, hides the view.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            showNext();
        }
    };
    private LinkedList<TipMessage> queue;
    private Handler handler;

    public SingleTipView(Context context) {
        this(context, null);
    }

    public SingleTipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SingleTipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        queue = new LinkedList<>();
        // Handler() uses the looper of the thread that builds the view.
        handler = new Handler();
    }

    public void enqueue(TipMessage message) {
        if (message != null) {
            Logger.log("SingleTipView", "ADD MSG");
            queue.add(message);
            // While a message is showing, a new one waits for the posted step instead of replacing
            // the current one.
            if (!showing) {
                showNext();
            }
        }
    }

    private void showNext() {
        TipMessage message = queue.pollFirst();
        if (message != null) {
            if (showing) {
                message.apply(this);
            } else {
                showing = true;
                setVisibility(View.VISIBLE);
                message.apply(this);
                animateIn(this);
            }
            handler.removeCallbacks(hideRunnable);
            //展示
            int size = queue.size();
            // Delay by the number of messages still waiting: none gives 2000 ms, 1 to 9 give 500,
            // 11 to 19 give 400, 21 to 29 give 300, and 10, 20 or 30 and more give 200.
            int time = 200;
            if (size == 0) {
                time = 2000;
            } else if (size < 10) {
                time = 500;
            } else if (size > 10 && size < 20) {
                time = 400;
            } else if (size > 20 && size < 30) {
                time = 300;
            }

            handler.postDelayed(hideRunnable, time);
        } else {
            showing = false;
            setVisibility(View.GONE);
        }
    }

    protected void animateIn(final View view) {
        view.clearAnimation();
        view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        ViewCompat.setX(view, -view.getMeasuredWidth());
        view.animate().translationX(0).setDuration(150).start();
    }

    @Override
    protected void onDetachedFromWindow() {
        clearAnimation();
        // Dropping queued messages and the posted step stops the sequence; a later enqueue starts
        // over with a slide-in.
        queue.clear();
        handler.removeCallbacks(hideRunnable);
        setVisibility(View.GONE);
        showing = false;
        super.onDetachedFromWindow();
    }

    public interface TipMessage {
        void apply(TextView view);
    }
}
