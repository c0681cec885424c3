/*
 * A small badge view that inflates view_small_red_envelopes into itself. It shows an icon from the
 * envelopesIcon attribute, or a default drawable, and displays a number set through setCount.
 */
package com.obtalin.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtalin.R;

public class SmallRedEnvelopes extends RelativeLayout {

    private TextView countView;

    public SmallRedEnvelopes(Context context) {
        super(context);
        initViews(context, null);
    }

    public SmallRedEnvelopes(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        // With this as the root, the layout is attached and the returned view is this layout
        // itself, so later lookups search the same tree.
        View rootView = inflate(getContext(), R.layout.view_small_red_envelopes, this);

        Drawable iconDrawable = null;
        if (attrs != null) {

            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SmallRedEnvelopes, 0, 0);
            iconDrawable = typedArray.getDrawable(R.styleable.SmallRedEnvelopes_envelopesIcon);
            typedArray.recycle();
        }
        ImageView contentView = (ImageView) rootView.findViewById(R.id.tv_red_content);
        // With no attributes, or attributes without envelopesIcon, the default icon_red_envelopes
        // is used.
        if (iconDrawable == null) {
            contentView.setImageResource(R.drawable.icon_red_envelopes);
        } else {
            contentView.setImageDrawable(iconDrawable);
        }

        setGravity(Gravity.RIGHT);
        countView = (TextView) findViewById(R.id.tv_red_envelopes_count);
    }

    public void setCount(int count) {
        // The number is converted to a string so it shows as text instead of being looked up as a
        // string resource id.
        countView.setText(String.valueOf(count));
    }

    private boolean isAttach = true;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttach = false;
    }
}
