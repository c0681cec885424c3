/*
 * A tab strip for a pager. setTitles builds one centred, equal-weight TextView per title.
 * dispatchDraw paints thin grey lines at the top, at the bottom and between tabs, plus a coloured
 * bar under the current position. scroll is fed page progress: it moves the bar to position +
 * offset tab widths and, when the offset settles at 0 on a new page, recolours the titles. Tapping
 * a title reports its index to the OnTitleClickListener and then jumps the bar with scroll(index,
 * 0).
 */
package com.obtalin.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtalin.util.Util;

/**
 * 简单的ViewPager Indicator指示器
 */
public class SimpleViewPagerIndicator extends LinearLayout {
    private static final String TAG = SimpleViewPagerIndicator.class.getSimpleName();

    private Context mContext;

    private String[] mTitles;

    /**
     * Used for separators and tab width until setTitles replaces it with the title count.
     */
    private int mTabCount = 3;

    /**
     * Colours only the bar. The selected title text always uses COLOR_INDICATOR_COLOR.
     */
    private int mIndicatorColor = COLOR_INDICATOR_COLOR;

    private Paint mSelectedPaint = new Paint();

    private static final int COLOR_SMALL_LINE = Color.parseColor("#DDDDDD");

    private static final int COLOR_TEXT_NORMAL = 0xFF989393;
    private static final int COLOR_INDICATOR_COLOR = Color.parseColor("#f03849");

    /**
     * One tab's width, taken from the last size change. It sets the bar's length and is only
     * recomputed in onSizeChanged.
     */
    private int mTabWidth;

    /**
     * Left x of the bar, set by scroll.
     */
    private float mTranslationX;

    private Paint mSmallLinePaint = new Paint();

    private float mIndicatorHeight = 10f;

    private float mSmallLineHeight = 2f;

    private OnTitleClickListener mOnTitleClickListener;

    /**
     * Starts at -1, so the first settled scroll call always colours the titles.
     */
    private int mCurrentPosition = -1;

    public SimpleViewPagerIndicator(Context context) {
        this(context, null);
    }

    public SimpleViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The field defaults are replaced by 2 dp and 0.5 dp converted to pixels. The bar's stroke
        // width is taken from the indicator height here, once.
        mIndicatorHeight = Util.dip2px(context, 2);
        mSmallLineHeight = Util.dip2px(context, 0.5f);
        mSmallLinePaint.setColor(COLOR_SMALL_LINE);
        mSelectedPaint.setColor(mIndicatorColor);
        mSelectedPaint.setStrokeWidth(mIndicatorHeight);
        mContext = context;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer division: a width of 1080 with 3 tabs gives 360.
        mTabWidth = w / mTabCount;
    }

    /**
     * The ids are resolved to strings through getString before the tabs are built.
     */
    public void setTitles(int[] titles) {
        mTitles = new String[titles.length];
        for (int i=0; i<titles.length; i++) {
            mTitles[i] = mContext.getString(titles[i]);
        }
        mTabCount = titles.length;
        generateTitleView();
    }

    public void setTitles(String[] titles) {
        mTitles = titles;
        mTabCount = titles.length;
        generateTitleView();
    }

    public void setIndicatorColor(int indicatorColor) {
        mIndicatorColor = indicatorColor;
        mSelectedPaint.setColor(indicatorColor);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();
        super.dispatchDraw(canvas);
        // top and bottom divider lines
        canvas.save();
        canvas.translate(0, 0);
        mSmallLinePaint.setStrokeWidth(mSmallLineHeight);
        canvas.drawLine(0, 0, w, 0, mSmallLinePaint);
        // The bottom line is moved up by half its stroke so that the whole stroke stays inside the
        // view.
        canvas.translate(0, h - mSmallLineHeight / 2);
        canvas.drawLine(0, 0, w, 0, mSmallLinePaint);
        canvas.restore();
        // vertical separators between tabs
        mSmallLinePaint.setStrokeWidth(mSmallLineHeight);
        for (int i=1; i<mTabCount; i++) {
            canvas.save();
            // Each separator is centred on a tab boundary. With a width of 1080 and 3 tabs, the
            // boundaries are at 360 and 720, minus half the stroke.
            canvas.translate(i * w / mTabCount - mSmallLineHeight / 2, 0);
            canvas.drawLine(0, 0, 0, h, mSmallLinePaint);
            canvas.restore();
        }
        // selected tab indicator
        canvas.save();
        // The bar sits along the bottom edge. Its length is one tab width minus the thin line's
        // width.
        canvas.translate(mTranslationX, h - mIndicatorHeight / 2);
        canvas.drawLine(0, 0, mTabWidth - mSmallLineHeight, 0, mSelectedPaint);
        canvas.restore();
    }

    public void setText(int position, String text) {
        // An index with no child gives null and is ignored.
        TextView tv = (TextView) getChildAt(position);
        if (tv != null) {
            tv.setText(text);
        }
    }

    public void scroll(int position, float positionOffset) {
        // Titles are only recoloured when the pager settles (offset exactly 0) on a different
        // page. During a drag, only the bar moves.
        if (position != mCurrentPosition && positionOffset == 0) {
            mCurrentPosition = position;
            for (int i=0; i<mTabCount; i++) {
                TextView tv = (TextView) getChildAt(i);
                tv.setTextColor(i == mCurrentPosition ? COLOR_INDICATOR_COLOR : COLOR_TEXT_NORMAL);
            }
        }
        // The bar's x is one tab width times the fractional position. For example, a width of 1080
        // with 3 tabs at position 1 and offset 0.5 gives 360 × 1.5 = 540.
        mTranslationX = getWidth() / mTabCount * (position + positionOffset);
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    private void generateTitleView() {
        if (getChildCount() > 0) {
            removeAllViews();
        }
        int count = mTitles.length;
        // With a weight sum equal to the count, each weight-1 tab gets 1/count of the width.
        setWeightSum(count);
        for (int i=0; i<count; i++) {
            TextView tv = new TextView(getContext());
            LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            // The tag stores the tab index, which the click handler parses back.
            tv.setTag(i);
            lp.weight = 1;
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(COLOR_TEXT_NORMAL);
            tv.setText(mTitles[i]);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tv.setLayoutParams(lp);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnTitleClickListener != null) {
                        mOnTitleClickListener.onTitleClick(v,
                                Integer.parseInt(v.getTag().toString()));
                    }
                    scroll(Integer.parseInt(v.getTag().toString()), 0);
                }
            });
            addView(tv);
        }
    }

    public void setOnTitleClickListener(OnTitleClickListener listener) {
        mOnTitleClickListener = listener;
    }

    /**
     * when title clicked, called back
     */
    public interface OnTitleClickListener {
        void onTitleClick(View view, int index);
    }
}
