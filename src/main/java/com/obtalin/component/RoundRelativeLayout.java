/*
 * RelativeLayout version of the rounded-corner overlay. The children draw first, then a per-size
 * full rectangle and a rounded rectangle in the background colour are XOR-composited in a separate
 * layer, so only the corners outside the rounded shape stay painted. The bitmaps live in this
 * class's own static map of weak references, so instances with equal size, radius and colour reuse
 * one pair until it is collected. Radius and colour are read from the RoundLinearLayout attribute
 * set, so both classes accept the same XML attributes.
 */
package com.obtalin.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.obtalin.R;
import com.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class RoundRelativeLayout extends RelativeLayout{
    private static final String TAG = RoundRelativeLayout.class.getSimpleName();

    private RectF mRect;
    private Paint mPaint;
    private int mRadius;

    private Bitmap mDstBit;
    private Bitmap mSrcBit;
    private int mWidth;
    private int mHeight;
    private Xfermode xFermode = new PorterDuffXfermode(PorterDuff.Mode.XOR);       //图像绘制模式，设置为XOR模式，使重叠位置处处透明。
    /**
     * Entries are only ever added or overwritten here; a cleared reference stays in the map until
     * the next miss on its key replaces it.
     */
    private static HashMap<String, WeakReference<Bitmap>> mCacheBits = new HashMap<>();


    public RoundRelativeLayout(Context context) {
        this(context, null);
    }

    public RoundRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundLinearLayout);
        mRadius = typedArray.getDimensionPixelSize(R.styleable.RoundLinearLayout_roundRadius, 0);
        int color = typedArray.getColor(R.styleable.RoundLinearLayout_roundBackgroundColor, Color.WHITE);
        typedArray.recycle();

        mRect = new RectF();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);                      //设置画笔抗锯齿
        mPaint.setColor(color);                         //设置画笔颜色

        setLayerType(View.LAYER_TYPE_HARDWARE, null);

    }

    /**
     * Key is rect string + radius + colour + flag; sb keeps it for the caller's put after a miss.
     */
    private Bitmap getCacheBitmap(RectF rectF, String flag, StringBuffer sb) {
        sb.append(mRect.toString());
        sb.append(mRadius);
        sb.append('_').append(mPaint.getColor());
        sb.append(flag);
        WeakReference<Bitmap> weak = mCacheBits.get(sb.toString());
        Bitmap bit = null;
        if (weak != null) {
            bit = weak.get();
        }
        return bit;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A radius of zero, the attribute default, draws exactly like a plain RelativeLayout.
        if (mRadius<=0){
            super.dispatchDraw(canvas);
            return;
        }

        int width = getRight()-getLeft();
        int height = getBottom() - getTop();

        // Rebuilds when either width or height changes and both are non-zero.
        if ((mWidth != width || mHeight != height) && width > 0 && height > 0){
            // For example, a first pass at 0x0 leaves mWidth and mHeight at 0 and builds nothing;
            // a later 400x200 pass builds or fetches the 400x200 pair.
            mWidth = width;
            mHeight = height;
            mRect.set(0,0,width,height);

            StringBuffer sb = new StringBuffer();
            mDstBit = getCacheBitmap(mRect, "_dst", sb);
            if (mDstBit == null) {
                mDstBit = makeRect(mRect, mPaint);
                mCacheBits.put(sb.toString(), new WeakReference<>(mDstBit));
                LogUtils.d(TAG, "create mDstBit");
            }

            // The buffer must be emptied before the _src lookup, or the dst key would prefix it.
            sb.delete(0, sb.length());
            mSrcBit = getCacheBitmap(mRect, "_src", sb);
            if (mSrcBit == null) {
                mSrcBit = makeRoundRect(mRect, mRadius, mPaint);
                mCacheBits.put(sb.toString(), new WeakReference<>(mSrcBit));
                LogUtils.d(TAG, "create mSrcBit");
            }
        }

        // 默认传递至children
        super.dispatchDraw(canvas);
        // Stops after the children when there is nothing to composite, which also avoids drawing
        // null bitmaps before any sized pass.
        if (width == 0 || height == 0) {
            return;
        }

        //新建一个Layer，用于两次绘制的合成
        int sc = canvas.saveLayer(0, 0, width, height, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG |
                Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        //底图绘制
        canvas.drawBitmap(mDstBit, 0, 0, mPaint);
        //设置图像绘制模式
        mPaint.setXfermode(xFermode);
        //上层图绘制
        canvas.drawBitmap(mSrcBit, 0, 0, mPaint);
        //将模式置空
        mPaint.setXfermode(null);
        // restoreToCount merges the layer back: XOR cancels wherever both bitmaps are opaque,
        // leaving the colour only in the corners outside the radius.
        canvas.restoreToCount(sc);

    }

    static Bitmap makeRect(RectF rect, Paint paint) {
        // Width and height come from the truncated right and bottom of a rect anchored at 0,0.
        Bitmap bm = Bitmap.createBitmap((int) rect.right, (int) rect.bottom, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        c.drawRect(rect, paint);
        return bm;
    }

    static Bitmap makeRoundRect(RectF rect, int radius, Paint paint) {
        Bitmap bm = Bitmap.createBitmap((int) rect.right, (int) rect.bottom, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        // The same radius is used on both axes.
        c.drawRoundRect(rect, radius, radius, paint);
        return bm;
    }

}
