/*
 * Turns touch events into lyric scrolling. During a drag, each move is passed to the FlingListener
 * as the distance the finger went since the previous event. On release or cancel, the listener
 * gets the shared OverScroller and the finger's velocity so it can start a fling. The last touch
 * position and the VelocityTracker carry state from one event to the next. Call release when the
 * view goes away.
 */
package com.obtalin.songlyric;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

/**
 * Touch scrolling of a lyric view: a drag is passed on as scroll deltas, a release as a fling with
 * the finger's velocity. getScroller gives the scroller only while it is still moving.
 */
public class LyricScroller {
    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;

    /**
     * onScrollDelta gets positive values when the finger moves left or up; onFling gets velocities
     * in pixels per second.
     */
    public interface FlingListener {
        void onScrollDelta(int dx, int dy);

        void onFling(OverScroller scroller, int vx, int vy);
    }

    private final OverScroller scroller;
    private final int maxVelocity;
    private VelocityTracker velocityTracker;
    private FlingListener listener;
    private int state = STATE_IDLE;
    private float lastX, lastY;

    public LyricScroller(Context context) {
        scroller = new OverScroller(context);
        // Upper bound for fling velocities, scaled to the screen density.
        maxVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
    }

    public void setFlingListener(FlingListener listener) {
        this.listener = listener;
    }

    public OverScroller getFlingScroller() {
        return scroller;
    }

    public OverScroller getScroller() {
        // computeScrollOffset also moves the scroller to its position for the current time, so
        // each call advances it.
        return scroller.computeScrollOffset() ? scroller : null;
    }

    public int getState() {
        return state;
    }

    public void onTouch(MotionEvent event) {
        // The tracker is recycled at the end of every gesture, so the next gesture obtains a new
        // one here.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops any running fling so a new touch grabs the content where it stands.
                scroller.forceFinished(true);
                state = STATE_DRAGGING;
                break;
            case MotionEvent.ACTION_MOVE:
                if (listener != null) {
                    // Example: lastX 200 and a new x of 180 give dx = 20. The value is cast to
                    // int, so parts of a pixel are dropped.
                    listener.onScrollDelta((int) (lastX - event.getX()), (int) (lastY - event.getY()));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A unit of 1000 gives pixels per second, clamped to maxVelocity.
                velocityTracker.computeCurrentVelocity(1000, maxVelocity);
                state = STATE_IDLE;
                if (listener != null) {
                    listener.onFling(scroller, (int) velocityTracker.getXVelocity(), (int) velocityTracker.getYVelocity());
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        // Saved after every event, including ACTION_DOWN, so the first move is measured from the
        // touch-down point.
        lastX = event.getX();
        lastY = event.getY();
    }

    public void release() {
        scroller.forceFinished(true);
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
