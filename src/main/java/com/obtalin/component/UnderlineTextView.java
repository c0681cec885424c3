/*
 * A TextView that underlines all its text by changing its paint once at construction.
 */
package com.obtalin.component;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 带下划线的TextView,方便在xml里面使用
 */
public class UnderlineTextView extends TextView {

    public UnderlineTextView(Context context) {
        this(context, null);
    }

    public UnderlineTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UnderlineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Paint paint = getPaint();
        // setFlags replaces all existing paint flags, so anti-aliasing must be turned back on
        // afterward.
        paint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        //抗锯齿
        paint.setAntiAlias(true);
    }

}
