/*
 * Draws a circular progress indicator by stacking up to four drawables over the full view bounds:
 * the background, the secondary progress layer, the primary progress layer and a drawable rotated
 * by the progress. Each progress layer is cut to a pie wedge that starts at 12 o'clock and sweeps
 * clockwise in proportion to its value over max. A PorterDuff xfermode keeps the drawable inside
 * the wedge, or outside it when reverse is set. Setters store a new value and invalidate only when
 * it differs, and onDraw reads the shared fields on every pass.
 */
package com.obtalin.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.obtalin.R;

/**
 * 圆弧进度条
 */
public class ArcProgressView extends View {
    /**
     * 进度条背景
     */
    private Drawable backgroundDrawable;
    /**
     * 第二进度条
     */
    private Drawable secondaryDrawable;
    /**
     * 进度条
     */
    private Drawable progressDrawable;
    /**
     * 随进度旋转的东西
     */
    private Drawable rotatingDrawable;
    /**
     * true时显示进度圆弧之外的部分，false时显示圆弧之内的部分
     */
    private boolean reverse = false;

    /**
     * 最大进度
     */
    private float max = 10f;
    /**
     * 当前进度
     */
    private float progress = 6f;
    /**
     * 当前第二进度
     */
    private float secondaryProgress = 8f;

    /**
     * Paints the mask wedge. SRC_IN and SRC_OUT read only its alpha where the drawable draws, so
     * its color does not decide the result there.
     */
    private Paint arcPaint;
    /**
     * Reused rectangle for the wedge, set to the full view size on each layer draw.
     */
    private RectF arcBounds;
    /**
     * Rebuilt whenever reverse changes, in the constructor and in setReverse.
     */
    private PorterDuffXfermode xfermode; // progressDrawable为位图时需要设置Xfermode

    /**
     * The larger of the background and progress drawables' intrinsic sizes, used by onMeasure for
     * specs that are not exact. Stays 0 when neither drawable is given.
     */
    private int intrinsicWidth;
    private int intrinsicHeight;


    public ArcProgressView(Context context) {
        this(context, null);
    }

    public ArcProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);

        if (null != attrs) {
            // With attributes present, the defaults are max 100, progress 10 and secondary 10;
            // without attributes the field values 10, 6 and 8 remain.
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ArcProgressView, defStyleAttr, 0);
            backgroundDrawable = array.getDrawable(R.styleable.ArcProgressView_arcBackground);
            if (null != backgroundDrawable) {
                intrinsicWidth = backgroundDrawable.getIntrinsicWidth();
                intrinsicHeight = backgroundDrawable.getIntrinsicHeight();
            }
            progressDrawable = array.getDrawable(R.styleable.ArcProgressView_arcProgressDrawable);
            if (null != progressDrawable) {
                intrinsicWidth = Math.max(progressDrawable.getIntrinsicWidth(), intrinsicWidth);
                intrinsicHeight = Math.max(progressDrawable.getIntrinsicHeight(), intrinsicHeight);
            }
            rotatingDrawable = array.getDrawable(R.styleable.ArcProgressView_arcRotatingDrawable);
            secondaryDrawable = array.getDrawable(R.styleable.ArcProgressView_arcSecondaryDrawable);
            max = array.getFloat(R.styleable.ArcProgressView_arcMax, 100);
            progress = array.getFloat(R.styleable.ArcProgressView_arcProgress, 10);
            secondaryProgress = array.getFloat(R.styleable.ArcProgressView_arcSecondaryProgress, 10);
            reverse = array.getBoolean(R.styleable.ArcProgressView_arcReverse, false);
            array.recycle();
        }

        // Created after the attributes are read, so the reverse attribute selects the mode.
        xfermode = new PorterDuffXfermode(reverse ? PorterDuff.Mode.SRC_OUT : PorterDuff.Mode.SRC_IN);
        arcPaint = new Paint();
        arcPaint.setColor(Color.RED);
        arcBounds = new RectF();
    }

    /**
     * Takes an int but stores it in a float field. An equal value skips the redraw.
     */
    public void setProgress(int progress) {
        if (this.progress != progress) {
            this.progress = progress;
            invalidate();
        }
    }

    public void setSecondaryProgress(int secondaryProgress) {
        if (this.secondaryProgress != secondaryProgress) {
            this.secondaryProgress = secondaryProgress;
            invalidate();
        }
    }

    public void setMax(int max) {
        if (this.max != max) {
            this.max = max;
            invalidate();
        }
    }

    public void setReverse(boolean reverse) {
        if (this.reverse != reverse) {
            this.reverse = reverse;
            xfermode = new PorterDuffXfermode(reverse ? PorterDuff.Mode.SRC_OUT : PorterDuff.Mode.SRC_IN);
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = 0;
        int heightSize = 0;
        // Any mode other than EXACTLY, including AT_MOST, uses the intrinsic size without clamping
        // it to the spec's limit.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            widthSize = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            widthSize = intrinsicWidth;
        }

        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            heightSize = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            heightSize = intrinsicHeight;
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (backgroundDrawable != null) {
            backgroundDrawable.setBounds(0, 0, width, height);
            backgroundDrawable.draw(canvas);
        }

        // The secondary layer is drawn first, so the primary layer paints over it.
        drawProgressLayer(canvas, secondaryDrawable, secondaryProgress);
        drawProgressLayer(canvas, progressDrawable, progress);

        if (rotatingDrawable != null) {
            int count = canvas.save();
            // The rotation angle comes from progress and turns around the view center. For
            // example, max 10 and progress 6 give 6 / 10 * 360 = 216 degrees. There is no
            // full-circle case here, so progress equal to max gives 0 degrees, the same as no
            // progress.
            canvas.rotate(progress / max * 360 % 360, (width / 2), (height / 2));
            rotatingDrawable.setBounds(0, 0, width, height);
            rotatingDrawable.draw(canvas);
            canvas.restoreToCount(count);
        }
    }


    private void drawProgressLayer(Canvas canvas, Drawable drawable, float p) {
        if (drawable != null) {
            // The layer saved below isolates the wedge and the drawable, so they composite only
            // with each other and not with the background or the layer drawn before.
            int width = getWidth();
            int height = getHeight();

            // create layer
            int count = canvas.saveLayer(0, 0, width, height, null, Canvas.MATRIX_SAVE_FLAG
                    | Canvas.CLIP_SAVE_FLAG
                    | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                    | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                    | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            arcBounds.set(0, 0, width, height);
            float sweepAngle = 0;
            // Progress exactly at max must draw a full circle, because the modulo below would turn
            // 360 into 0.
            if (p == max) {
                sweepAngle = 360;
            } else {
                // For example, max 100 and p 25 give 90 degrees. p 150 gives 540 % 360 = 180, so
                // values above max wrap around.
                sweepAngle = p / max * 360 % 360;
            }
            // Starts at -90 degrees (the top) and sweeps clockwise. useCenter true makes the arc a
            // filled pie slice.
            canvas.drawArc(arcBounds, -90, sweepAngle, true, arcPaint);

            Paint paint = null;
            if (drawable instanceof android.graphics.drawable.ShapeDrawable) {
                // mutate() keeps the xfermode off a Paint shared with other drawables loaded from
                // the same resource.
                paint = ((ShapeDrawable)drawable.mutate()).getPaint();
            } else if (drawable instanceof android.graphics.drawable.BitmapDrawable) {
                paint = ((BitmapDrawable)drawable.mutate()).getPaint();
            }
            drawable.setBounds(0, 0, width, height);
            // Only ShapeDrawable and BitmapDrawable expose the Paint needed for the xfermode. Any
            // other drawable type is composited through a second layer carrying the xfermode.
            if (null == paint) {
                Paint layerPaint = new Paint();
                layerPaint.setXfermode(xfermode);
                int inner = canvas.saveLayer(0, 0, width, height, layerPaint, Canvas.ALL_SAVE_FLAG);
                drawable.draw(canvas);
                canvas.restoreToCount(inner);
            } else {
                paint.setXfermode(xfermode);
                drawable.draw(canvas);
            }

            // restore layer
            canvas.restoreToCount(count);
        }
    }
}
