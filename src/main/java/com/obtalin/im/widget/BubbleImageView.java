/*
 * Draws its image clipped to a rounded speech bubble with a triangular arrow on the left or right.
 * Each image setter turns the image into a Bitmap. updateShader wraps that Bitmap in a
 * BitmapShader, and its matrix scales the image to cover the view and centres it. onDraw builds
 * the bubble path, fills it with that shader and then hands the same path to the subclass's
 * drawOverlay. The shader is rebuilt whenever the image or the view size changes.
 */
package com.obtalin.im.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.obtalin.R;

public abstract class BubbleImageView extends ImageView {

    /**
     * Used when a drawable that is not a bitmap has to be rendered into one for the shader.
     */
    private static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    private BitmapShader shader;
    private Bitmap bitmap;
    private Paint paint;
    private int bitmapWidth;
    private int bitmapHeight;
    private Rect bounds;
    private Matrix matrix;

    /**
     * Defaults in pixels for the current density; readAttributes may override them.
     */
    private int cornerRadius = dpToPx(10);
    private int arrowOffset = dpToPx(40);
    private int arrowWidth = dpToPx(20);
    private int arrowHeight = dpToPx(20);
    private int arrowTipOffset = 0;
    /**
     * onDraw tests only for 0, so any other value draws the right arrow.
     */
    private int direction = 0;  //0:left-arrow; 1:right-arrow


    public BubbleImageView(Context context) {
        super(context);
        readAttributes(null);
    }

    public BubbleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public BubbleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().
                    obtainStyledAttributes(attrs, R.styleable.BubbleImageView);
            cornerRadius = (int) a.getDimension(R.styleable.BubbleImageView_bubbleCornerRadius, cornerRadius);
            arrowHeight = (int) a.getDimension(R.styleable.BubbleImageView_arrowHeight, arrowHeight);
            arrowTipOffset = (int) a.getDimension(R.styleable.BubbleImageView_arrowTipOffset, arrowTipOffset);
            arrowOffset = (int) a.getDimension(R.styleable.BubbleImageView_arrowOffset, arrowOffset);
            // When attributes are given, the arrow width falls back to cornerRadius rather than
            // its 20dp default. With no attributes it stays 20dp.
            arrowWidth = (int) a.getDimension(R.styleable.BubbleImageView_arrowWidth, cornerRadius);
            direction = a.getInt(R.styleable.BubbleImageView_arrowDirection, direction);
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // paint stays null until updateShader gets a bitmap, so nothing is drawn before the first
        // image converts.
        if (getDrawable() == null || paint == null) {
            return;
        }

        // Right and bottom edges of the bubble in view coordinates: the size minus that side's
        // padding.
        int width = getRight() - getLeft() - getPaddingRight();
        int height = getBottom() - getTop() - getPaddingBottom();

        RectF rect = new RectF(getPaddingLeft(), getPaddingTop(), width, height);
        Path rectPath = new Path();
        if(direction == 0) {
            buildLeftArrowPath(rect, rectPath);
        }else {
            buildRightArrowPath(rect, rectPath);
        }
        canvas.drawPath(rectPath, paint);

        drawOverlay(canvas, rectPath, arrowWidth, arrowHeight);
    }

    /**
     * Traces the outline clockwise. The body runs from rect.left to rect.right - arrowWidth, and
     * the arrow sits in the strip to its right. Each arcTo box is 2 * cornerRadius square and
     * sweeps 90 degrees, starting at 270 (top right), then 0, 90 and 180 (top left).
     */
    public void buildRightArrowPath(RectF rect, Path rectPath) {
        rectPath.moveTo(rect.left + cornerRadius, rect.top);
        rectPath.lineTo(rect.right, rect.top);
        rectPath.arcTo(
                new RectF(
                        rect.right - cornerRadius * 2 - arrowWidth, rect.top,
                        rect.right - arrowWidth, rect.top + cornerRadius * 2
                ), 270, 90);

        // Arrow y values use arrowOffset as an absolute y, so top padding does not move the arrow.
        // The tip touches rect.right, raised by arrowTipOffset. E.g. offset 120, height 60 and tip
        // offset 0 give a base from 120 to 180 with the tip at 120.
        rectPath.lineTo(rect.right - arrowWidth, arrowOffset);
        rectPath.lineTo(rect.right, arrowOffset - arrowTipOffset);
        rectPath.lineTo(rect.right - arrowWidth, arrowOffset + arrowHeight);

        rectPath.lineTo(rect.right - arrowWidth, rect.bottom - cornerRadius);
        rectPath.arcTo(
                new RectF(
                        rect.right - cornerRadius * 2 - arrowWidth, rect.bottom - cornerRadius * 2,
                        rect.right - arrowWidth, rect.bottom
                ), 0, 90);

        rectPath.lineTo(rect.left, rect.bottom);
        rectPath.arcTo(
                new RectF(
                        rect.left, rect.bottom - cornerRadius * 2,
                        rect.left + cornerRadius * 2, rect.bottom
                ), 90, 90);

        rectPath.lineTo(rect.left, rect.top);
        rectPath.arcTo(
                new RectF(
                        rect.left, rect.top,
                        rect.left + cornerRadius * 2, rect.top + cornerRadius * 2
                ), 180, 90);

        rectPath.close();
    }

    /**
     * Mirror of buildRightArrowPath: the body starts at rect.left + arrowWidth and the arrow fills
     * the left strip.
     */
    public void buildLeftArrowPath(RectF rect, Path rectPath) {
        rectPath.moveTo(rect.left + cornerRadius + arrowWidth, rect.top);
        rectPath.lineTo(rect.right, rect.top);
        rectPath.arcTo(
                new RectF(
                        rect.right - cornerRadius * 2, rect.top,
                        rect.right, rect.top + cornerRadius * 2
                ), 270, 90);

        rectPath.lineTo(rect.right, rect.top);
        rectPath.arcTo(
                new RectF(
                        rect.right - cornerRadius * 2, rect.bottom - cornerRadius * 2,
                        rect.right, rect.bottom
                ), 0, 90);

        rectPath.lineTo(rect.left + arrowWidth, rect.bottom);
        rectPath.arcTo(
                new RectF(
                        rect.left + arrowWidth, rect.bottom - cornerRadius * 2,
                        rect.left + arrowWidth + cornerRadius * 2, rect.bottom
                ), 90, 90);

        // Going up the left side, the arrow is traced from the bottom of its base, to the tip at
        // rect.left, to the top of its base.
        rectPath.lineTo(rect.left + arrowWidth, arrowOffset + arrowHeight);
        rectPath.lineTo(rect.left, arrowOffset - arrowTipOffset);
        rectPath.lineTo(rect.left + arrowWidth, arrowOffset);

        rectPath.lineTo(rect.left + arrowWidth, rect.top);
        rectPath.arcTo(
                new RectF(
                        rect.left + arrowWidth, rect.top,
                        rect.left + arrowWidth + cornerRadius * 2, rect.top + cornerRadius * 2
                ), 180, 90);

        rectPath.close();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The shader matrix depends on the view size, so it is rebuilt when layout changes it.
        updateShader();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Each setter keeps the bitmap for the shader. setImageResource converts getDrawable()
        // after the superclass has resolved the resource.
        bitmap = bm;
        updateShader();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        bitmap = toBitmap(drawable);
        updateShader();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        bitmap = toBitmap(getDrawable());
        updateShader();
    }

    private Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try {
            Bitmap bitmap;

            // A ColorDrawable becomes a single pixel, which the CLAMP shader and scaling spread
            // over the bubble. Other drawables are rendered at their intrinsic size.
            if (drawable instanceof ColorDrawable) {
                bitmap = Bitmap.createBitmap(1, 1, bitmapConfig);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), bitmapConfig);
            }

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void updateShader() {
        if (bitmap == null) {
            return;
        }

        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        bitmapHeight = bitmap.getHeight();
        bitmapWidth = bitmap.getWidth();

        updateMatrix();
        invalidate();
    }

    /**
     * Builds a centre-crop transform. The bitmap is scaled to cover the whole view, padding
     * ignored, and centred on the axis that overflows.
     */
    private void updateMatrix() {
        float scale;
        float dx = 0;
        float dy = 0;

        matrix = new Matrix();
        matrix.set(null);
        bounds = new Rect(0, 0, getRight() - getLeft(), getBottom() - getTop());
        // Compares aspect ratios by cross-multiplying. E.g. a 200x100 bitmap in a 100x100 view:
        // 20000 > 10000, so scale = 1 and dx = (100 - 200) * 0.5 = -50. Before layout the bounds
        // are 0x0, so scale is 0 until onSizeChanged runs.
        if (bitmapWidth * bounds.height() > bounds.width() * bitmapHeight) {
            scale = bounds.height() / (float) bitmapHeight;
            dx = (bounds.width() - (float) bitmapWidth * scale) * 0.5f;
        } else {
            scale = bounds.width() / (float) bitmapWidth;
            dy = (bounds.height() - (float) bitmapHeight * scale) * 0.5f;
        }

        matrix.setScale(scale, scale);
        // Rounds by adding 0.5 and truncating; negative values truncate toward zero, so -50
        // becomes -49.
        matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
        shader.setLocalMatrix(matrix);
    }

    private int dpToPx(int dp) {
        Resources r = this.getContext().getResources();
        // Truncated to whole pixels; e.g. 10dp at density 3 gives 30.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }


    /**
     * Called at the end of each onDraw that fills the bubble, with the bubble path and arrow size,
     * so subclasses paint inside the shape.
     */
    protected abstract void drawOverlay(Canvas canvas, Path rectPath, int arrowWidth, int arrowHeight);

}
