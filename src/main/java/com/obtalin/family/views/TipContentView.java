/*
 * Placeholder panel that switches among three states: a load failure with a retry button, an error
 * message where the whole panel is tappable, and an empty-content notice with no action. Both
 * tappable paths forward to the single OnTipButtonClickListener. That listener is read at click
 * time, so it may be set before or after a state is shown.
 */
package com.obtalin.family.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtalin.R;
import com.utils.ViewInject;
import com.utils.ViewInjector;

public class TipContentView extends LinearLayout implements View.OnClickListener {

    @ViewInject(id = R.id.tips_info_tv)
    private TextView tv_tips;
    @ViewInject(bindClick = true, id = R.id.tips_action_tv)
    private TextView tv_retry;

    private OnTipButtonClickListener tipButtonListener;


    public TipContentView(Context context) {
        super(context);
        init();
    }


    public TipContentView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_empty, this);

        ViewInjector.inject(this, this, this);
    }

    public void showLoadFailed() {
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.tips_cry_icon, null);
        // setCompoundDrawables uses the drawable's own bounds, so without setBounds the icon would
        // keep empty bounds and not appear.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        tv_tips.setCompoundDrawables(null, drawable, null, null);

        // Unlike the other two states, this one does not set the text size, so a 14sp size from an
        // earlier call stays.
        tv_tips.setText(R.string.load_failed);
        tv_retry.setVisibility(VISIBLE);
        tv_retry.setText(R.string.retry_now);
        setOnClickListener(null);
    }

    public void showErrorTip(String errorMsg) {
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.tips_cry_icon, null);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        tv_tips.setCompoundDrawables(null, drawable, null, null);
        tv_tips.setText(errorMsg);
        tv_tips.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv_retry.setVisibility(GONE);
        // Here the listener receives the panel itself, while the retry path passes the retry
        // TextView, so a listener can tell the two apart by the view.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tipButtonListener != null) {
                    tipButtonListener.onTipButtonClick(v);
                }
            }
        });
    }

    public void showEmptyTip(String tipText) {
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.tip_no_msg_pic, null);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        tv_tips.setCompoundDrawables(null, drawable, null, null);
        tv_tips.setText(tipText);
        tv_tips.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv_retry.setVisibility(GONE);
        // Clearing the panel listener stops a previous error state from still forwarding taps.
        setOnClickListener(null);
    }


    @Override
    public void onClick(View v) {
        // The panel itself never uses this method as its listener; it only acts on the retry
        // button's id.
        if (v.getId() == R.id.tips_action_tv) {
            if (tipButtonListener != null) {
                tipButtonListener.onTipButtonClick(v);
            }
        }
    }

    public void setOnTipViewHandler(OnTipButtonClickListener onTipButtonClickListener) {
        this.tipButtonListener = onTipButtonClickListener;
    }

    public interface OnTipButtonClickListener {
        void onTipButtonClick(View v);
    }
}
