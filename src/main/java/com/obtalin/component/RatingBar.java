/*
 * Row of star images showing a rating that may be fractional. The constructor reads size, count,
 * drawables and clickability from attributes, then adds one empty ImageView per star, each with a
 * right margin except the last. setStar fills whole stars, puts a half star at the fractional
 * position and empties the rest, recording the full count in mIndex. The drawable setters use
 * mIndex to repaint stars already set. Clicking a star, when clickable, sets that whole rating and
 * reports it to the listener.
 */
package com.obtalin.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtalin.R;
import com.obtalin.util.Util;

import java.math.BigDecimal;

/**
 * Star Rating Bar.(Support float number)
 */
public class RatingBar extends LinearLayout {

    private Drawable starFillDrawable;
    private Drawable starHalfDrawable;
    private Drawable starEmptyDrawable;
    private float starImageSize;//star size
    private int starCount;//count of star
    /**
     * The star click listeners read this flag; setClickable is overridden to set only this, not
     * the view's own clickable state.
     */
    private boolean mClickable;

    public void setStarHalfDrawable(Drawable starHalfDrawable) {
        this.starHalfDrawable = starHalfDrawable;
    }

    public void setOnRatingChangeListener(OnRatingChangeListener onRatingChangeListener) {
        this.onRatingChangeListener = onRatingChangeListener;
    }

    @Override
    public void setClickable(boolean clickable) {
        mClickable = clickable;
    }

    /**
     * Repaints only the stars below mIndex, the full count from the last setStar, while
     * setStarEmptyDrawable repaints those from mIndex up.
     */
    public void setStarFillDrawable(Drawable starFillDrawable) {
        this.starFillDrawable = starFillDrawable;
        //如果已经设置了值，马上改变
        for (int i = 0; i < mIndex; i++) {
            ((ImageView) getChildAt(i)).setImageDrawable(starFillDrawable);
        }
    }

    public void setStarEmptyDrawable(Drawable starEmptyDrawable) {
        this.starEmptyDrawable = starEmptyDrawable;
        //如果已经设置了值，马上改变
        for (int i = mIndex; i < starCount; i++) {
            ((ImageView) getChildAt(i)).setImageDrawable(starEmptyDrawable);
        }
    }

    public void setStarImageSize(float starImageSize) {
        this.starImageSize = starImageSize;
    }

    private OnRatingChangeListener onRatingChangeListener;
    /**
     * Number of fully filled stars from the last setStar, 0 before any call.
     */
    private int mIndex;

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        //get style attrbuites
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.RatingBar);
        // getDimension returns pixels, so the default size is 20 px.
        starImageSize = mTypedArray.getDimension(R.styleable.RatingBar_starImageSize, 20.0F);
        starCount = mTypedArray.getInteger(R.styleable.RatingBar_starCount, 5);
        starEmptyDrawable = mTypedArray.getDrawable(R.styleable.RatingBar_starEmpty);
        starFillDrawable = mTypedArray.getDrawable(R.styleable.RatingBar_starFill);
        // No half-star attribute is read; starHalfDrawable comes only from its setter.
        mClickable = mTypedArray.getBoolean(R.styleable.RatingBar_clickable, true);
        mTypedArray.recycle();

        for (int i = 0; i < starCount; i++) {
            ImageView imageView;
            // Only the last star is built without a right margin, so the spacing falls between
            // stars.
            if (i == (starCount - 1)) {
                imageView = getStarImageView(context, attrs, true);
            } else {
                imageView = getStarImageView(context, attrs, false);
            }
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickable) {
                        // The child index is the zero-based star position, so clicking the third
                        // star sets and reports 3.
                        setStar(indexOfChild(v) + 1);
                        if (onRatingChangeListener != null) {
                            onRatingChangeListener.onRatingChange(indexOfChild(v) + 1);
                        }
                    }
                }
            });
            addView(imageView);
        }
    }

    private ImageView getStarImageView(Context context, AttributeSet attrs, boolean isLast) {
        ImageView imageView = new ImageView(context);
        LayoutParams para;
        // Stars take starImageSize when they are built here, so changing it later does not resize
        // existing stars.
        para = new LayoutParams(Math.round(starImageSize), Math.round(starImageSize));
        imageView.setLayoutParams(para);
        // The 10 dp gap is converted to pixels for the margin.
        int padding = Util.dip2px(getContext(), 10);
        if (!isLast) {
            para.rightMargin = padding;
        }
        imageView.setImageDrawable(starEmptyDrawable);
        return imageView;
    }

    /**
     * set rate
     *
     * @param index
     */
    public void setStar(float index) {
        // Example with 5 stars: 3.5 gives fint 3 and fPoint 0.5, so stars 0 to 2 fill, star 3 is
        // half and star 4 is empty. 7 caps f at 5 and fills all, and -1 clamps f to 0 and empties
        // all.
        int fint = (int) index;//取整数部分
        //用BigDecimal取小数部分，避免浮点误差
        BigDecimal b1 = new BigDecimal(Float.toString(index));
        BigDecimal b2 = new BigDecimal(Integer.toString(fint));
        float fPoint = b1.subtract(b2).floatValue();//获取小数部分
        //有小数部分时显示半星
        float f = (fint > starCount) ? starCount : fint;
        if (f < 0) {
            f = 0;
        }
        for (int i = 0; i < f; i++) {
            ((ImageView) getChildAt(i)).setImageDrawable(starFillDrawable);
        }
        // A half star needs fint below starCount, so 5.5 on five stars shows only full stars.
        if (fPoint > 0 && fint < starCount) {
            //当有小数点的时候往 + 1填写
            ((ImageView) getChildAt(fint)).setImageDrawable(starHalfDrawable);
            for (int i = starCount - 1; i >= (f + 1); i--) {
                ((ImageView) getChildAt(i)).setImageDrawable(starEmptyDrawable);
            }

        } else {
            for (int i = starCount - 1; i >= f; i--) {
                ((ImageView) getChildAt(i)).setImageDrawable(starEmptyDrawable);
            }
        }
        // mIndex counts full stars only, so 3.5 stores 3.
        mIndex = (int) f;
    }

    public interface OnRatingChangeListener {
        /**
         * call when changed
         *
         * @param rating
         */
        void onRatingChange(int rating);
    }

}
