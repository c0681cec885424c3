/*
 * Lays out a left arrow button, a DiscreteSeekBar and a right arrow button in a row, and passes
 * most settings straight to the seek bar. Arrow presses step the progress by one and start or
 * update the seek bar's dragging. The seek bar's own callbacks are forwarded to the caller's
 * listener and stamp mLastChangeTime. A watcher thread runs from attach until detach, polls that
 * stamp, and posts mRunnable to end dragging once the value has been idle for mDismissTime
 * seconds.
 */
package com.obtalin.component.seekbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obtalin.R;

public class RuleSeekBar extends LinearLayout {
    private ImageButton mLeftArrow, mRightArror;
    private DiscreteSeekBar mSeekbar;

    private LinearLayout.LayoutParams mButtonLayoutParams;
    private LinearLayout.LayoutParams mSeekBarLayoutParams;

    private final int V_ID_LEFT = 4;
    private final int V_ID_RIGHT = 8;

    private DisplayMetrics metrics;

    /**
     * Pixel floors derived from 35dp and 120dp; the width floor covers the seek bar alone.
     */
    private int minHeight;
    private int minWidth;

    /**
     * Millis of the last progress change, or 0 once the watcher has handled it; always accessed
     * under this view's lock.
     */
    private long mLastChangeTime;
    public RuleSeekBar(Context context, AttributeSet attrs) {
        super(context,attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        metrics = getContext().getResources().getDisplayMetrics();
        minHeight = (int)(35 * metrics.density);
        minWidth = (int)(120 * metrics.density);

        mButtonLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        mSeekBarLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mSeekBarLayoutParams.weight=1;

        mSeekbar = new DiscreteSeekBar(getContext(),attrs);
        // Forwards each callback to the caller's listener and keeps isTouch and the change stamp
        // current for the watcher.
        mSeekbar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if(mChangeListener != null){
                    mChangeListener.onProgressChanged(seekBar, value, fromUser);
                }
                // Stamped under the same lock the watcher uses to read and clear it.
                synchronized (RuleSeekBar.this) {
                    mLastChangeTime = System.currentTimeMillis();
                }
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
                isTouch=true;
                if(mChangeListener != null){
                    mChangeListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                isTouch=false;
                if(mChangeListener != null){
                    mChangeListener.onStopTrackingTouch(seekBar);
                }
            }
        });
        mSeekbar.setLayoutParams(mSeekBarLayoutParams);

        mLeftArrow = new ImageButton(getContext());
        mLeftArrow.setId(V_ID_LEFT);
        mLeftArrow.setImageResource(R.drawable.arrow_left);
        mLeftArrow.setOnTouchListener(new OnProgressChange(OnProgressChange.TYPE_LESSEN));

        mRightArror = new ImageButton(getContext());
        mRightArror.setId(V_ID_RIGHT);
        mRightArror.setImageResource(R.drawable.arrow_right);
        mRightArror.setOnTouchListener(new OnProgressChange(OnProgressChange.TYPE_ADD));

        // Added left to right; the seek bar's weight of 1 lets it take the space the buttons
        // leave.
        addView(mLeftArrow);
        addView(mSeekbar);
        addView(mRightArror);
    }

    public RuleSeekBar(Context context) {
        this(context,null);
    }

    public int getProgress(){
        return mSeekbar.getProgress();
    }

    public void setButtonBackground(Drawable drawable) {
        mLeftArrow.setBackgroundDrawable(drawable);
        mRightArror.setBackgroundDrawable(drawable);
    }

    public void setButtonBackgroundResource(int resid) {
        mLeftArrow.setBackgroundResource(resid);
        mRightArror.setBackgroundResource(resid);
    }

    public void setButtonBackgroundColor(int color) {
        mLeftArrow.setBackgroundColor(color);
        mRightArror.setBackgroundColor(color);
    }

    public void setLeftButtonImageResource(int resId){
        mLeftArrow.setImageResource(resId);
    }
    public void setLeftButtonImageDrawable(Drawable drawable){
        mLeftArrow.setImageDrawable(drawable);
    }
    public void setRightButtonImageResource(int resId){
        mRightArror.setImageResource(resId);
    }
    public void setRightButtonDrawable(Drawable drawable){
        mRightArror.setImageDrawable(drawable);
    }

    public void setProgress(int progress){
        mSeekbar.setProgress(progress);
    }

    public void setNumericTransformer(DiscreteSeekBar.NumericTransformer transformer){
        mSeekbar.setNumericTransformer(transformer);
    }

    /**
     * Idle seconds before dragging ends; whole elapsed seconds are compared every 500 ms, so a
     * value of 1 fires between about 1 and 1.5 s after the last change.
     */
    private int mDismissTime = 1;
    public void setDismissTime(int dismissTime){
        mDismissTime = dismissTime;
    }
    /**
     * True while the user drags the thumb; mRunnable does nothing while it is set, and any arrow
     * touch clears it.
     */
    private boolean isTouch;
    private DiscreteSeekBar.OnProgressChangeListener mChangeListener;
    public void setOnProgressChangeListener(DiscreteSeekBar.OnProgressChangeListener listener){
        mChangeListener = listener;
    }

    /**
     * Rejects 0 and every even count with a RuntimeException; odd counts reach the seek bar,
     * including negative ones, since -3 % 2 is -1.
     */
    public void setRuleCount(int rulerCount){
        if(rulerCount % 2 == 0){
            throw new RuntimeException("尺子刻度必须不能整除2 如 1 3 5 7 ...");
        }
        mSeekbar.setRuleCount(rulerCount);
    }

    public void setDefaultBorderColor(int color){
        mSeekbar.setDefaultBorderColor(color);
    }

    public void setDrawPoint(int drawPoint){
        mSeekbar.setDrawPoint(drawPoint);
    }

    private float rectScale = 1.2f;
    private ShapeDrawable mLeftRoundDrawable;
    private ShapeDrawable mRightRoundDrawable;
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A height of half the width or more falls back to minHeight: w = 300 with h = 150 gives
        // 35dp, while h = 100 is kept.
        if(h >= w / 2){
            h = minHeight;
        }
        mButtonLayoutParams.height = h;
        mButtonLayoutParams.width = (int)(h * rectScale);
        mLeftArrow.setLayoutParams(mButtonLayoutParams);
        mRightArror.setLayoutParams(mButtonLayoutParams);
        // Built only once, with radii of half the first height seen (integer division, so h = 75
        // gives 37) and the seek bar's default progress color.
        if(mLeftRoundDrawable == null){
            // Radii run clockwise from top-left in x,y pairs, so this rounds the left corners and
            // the right drawable rounds the right ones.
            mLeftRoundDrawable = new ShapeDrawable(new RoundRectShape(new float[] {h / 2, h / 2, 0, 0, 0, 0, h / 2, h / 2}, null, null));
            mLeftRoundDrawable.getPaint().setColor(mSeekbar.getProgressColor().getDefaultColor());
        }
        if(mRightRoundDrawable == null){
            mRightRoundDrawable = new ShapeDrawable(new RoundRectShape(new float[] {0,0,h / 2, h / 2, h / 2, h / 2,0,0}, null, null));
            mRightRoundDrawable.getPaint().setColor(mSeekbar.getProgressColor().getDefaultColor());
        }
        // Reapplied on every resize, replacing any value given through setButtonBackground.
        mLeftArrow.setBackgroundDrawable(mLeftRoundDrawable);
        mRightArror.setBackgroundDrawable(mRightRoundDrawable);
        // The seek bar gets the width left after both buttons: w = 500 with h = 100 gives 500 -
        // 240 = 260.
        mSeekBarLayoutParams.width = (int)(w - (h * 2 * rectScale));
        mSeekBarLayoutParams.height = h;
        mSeekbar.setLayoutParams(mSeekBarLayoutParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 2 with a non-exact spec, height is 70 and the width floor is 168 + 240 = 408;
        // both are then forced as EXACTLY.
        int height = measureSize(heightMeasureSpec, minHeight);
        int minWidth = (int) (((height * rectScale) * 2) + this.minWidth);
        int width = measureSize(widthMeasureSpec, minWidth);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width,MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height,MeasureSpec.EXACTLY));
    }

    /**
     * Only EXACTLY yields the spec size; AT_MOST and UNSPECIFIED both give minSize, even when that
     * exceeds an AT_MOST limit.
     */
    private int measureSize(int measureSpec, int minSize){
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result;
        if(specMode != MeasureSpec.UNSPECIFIED){
            if(specMode == MeasureSpec.EXACTLY){
                result = specSize;
            }else {
                result = minSize;
            }
        }else{
            result = minSize;
        }
        return result;
    }

    /**
     * This is cleared on detach to end the watcher thread. The thread is started on attach.
     */
    private volatile TaskThread mTaskThread;
    private Handler mNewHandler=new Handler();
    /**
     * Loops only while it is still the thread held in mTaskThread, so replacing or clearing that
     * field ends it after the current sleep.
     */
    class TaskThread extends Thread {
        @Override
        public void run() {
            while (mTaskThread == this){
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //定期调用、进行逻辑处理
                synchronized (RuleSeekBar.this) {
                    if(mLastChangeTime>0){
                        int t = (int)((System.currentTimeMillis() - mLastChangeTime) / 1000);
                        if(t >= mDismissTime){
                            // Posting through mNewHandler runs stopDragging on the thread that
                            // created this view, and zeroing the stamp means one post per idle
                            // period.
                            mNewHandler.post(mRunnable);
                            mLastChangeTime = 0;
                        }
                    }
                }
            }
        }

    }

    private Runnable mRunnable = new Runnable(){
        @Override
        public void run() {
            if(!isTouch){
                mSeekbar.stopDragging();
            }
        }
    };


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 定时检查，超过 mDismissTime 未变化时停止拖动
        mTaskThread = new TaskThread();
        mTaskThread.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mTaskThread = null;
    }

    /**
     * Arrow touch handler: TYPE_ADD steps up, and any other type steps down.
     */
    class OnProgressChange implements OnTouchListener {
        public static final int TYPE_ADD = 1;
        public static final int TYPE_LESSEN = 2;
        private int mType;
        public OnProgressChange(int type) {
            mType = type;
        }
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            isTouch=false;
            int action = MotionEventCompat.getActionMasked(event);
            int currentProgress = mSeekbar.getProgress();
            int max = mSeekbar.getMax();
            int min = mSeekbar.getMin();
            switch (action) {
                // Only ACTION_DOWN acts, one step per press clamped to min..max: at max 10 an add
                // press gives 11, which is clamped back to 10.
                case MotionEvent.ACTION_DOWN:
                    mSeekbar.setTouched(true);
                    switch (mType) {
                        case TYPE_ADD:
                            currentProgress++;
                            if(currentProgress > max){
                                currentProgress = max;
                            }
                            break;
                        case TYPE_LESSEN:
                        default:
                            currentProgress--;
                            if(currentProgress < min){
                                currentProgress = min;
                            }
                            break;
                    }
                    // Starts the seek bar's dragging on the first press and updates it on later
                    // ones.
                    if(!mSeekbar.isDragging()){
                        mSeekbar.startDragging(event, false);
                    }else{
                        mSeekbar.updateDragging(event);
                    }
                    mSeekbar.setProgress(currentProgress, true);
                    break;
            }
            // Every event is consumed, so the ImageButton's own press and click handling never
            // runs.
            return true;
        }
    }
}
