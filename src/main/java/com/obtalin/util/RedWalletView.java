/*
 * A dimmed full-size overlay, built entirely in code, that holds a centered rounded white card
 * with an icon above a message. showLoading and showResult make it visible and set state to 1 or
 * 2. A tap anywhere on the overlay hides it unless state is 1, so the loading prompt can only be
 * closed from code, through hide or a later showResult.
 */
package com.obtalin.util;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtalin.R;

/*****
 * 中间抢红包状态提示
 */
public class RedWalletView extends LinearLayout implements View.OnClickListener {

    private ImageView iconView;
    private TextView messageView;
    private int padding;

    /**
     * 0 before any show call, 1 while loading, 2 after a result; hide leaves it unchanged.
     */
    private int state;

    public RedWalletView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    private void initLayout() {
        // 16dp converted to pixels; the card uses twice this horizontally and once vertically, and
        // the message sits this far below the icon.
        padding = DensityUtils.dp2px(getContext(), 16.f);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFF000000);
        getBackground().setAlpha(0x96);
        // Because the overlay is clickable, it takes taps itself and they do not reach the views
        // underneath.
        setClickable(true);
        setOnClickListener(this);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
        layout.setBackground(getResources().getDrawable(R.drawable.btn_round_white_drawable));
        layout.setOrientation(VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding * 2, padding, padding * 2, padding);
        iconView = new ImageView(getContext());
        layout.addView(iconView);

        messageView = new TextView(getContext());
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        messageView.setTextColor(getResources().getColor(R.color.defined_dark_gray));
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0, padding, 0, 0);
        layout.addView(messageView);

        addView(layout);
    }

    public void showLoading() {
        state = 1;
        setVisibility(View.VISIBLE);
        iconView.setImageResource(R.drawable.icon_get_red_wallet_normal);
        messageView.setText(getContext().getString(R.string.get_red_wallet_loading));
    }

    public void hide() {
        setVisibility(View.GONE);
    }


    public void showResult(int money) {
        state = 2;
        setVisibility(View.VISIBLE);
        iconView.setImageResource(R.drawable.icon_get_red_wallet_open);
        // A positive amount is formatted into get_red_wallet_success; zero or a negative amount
        // shows red_wallet_get_null instead.
        if (money > 0) {
            messageView.setText(String.format(getContext().getString(R.string.get_red_wallet_success), money));
        } else {
            String moneyStr = getContext().getString(R.string.red_wallet_get_null);
            messageView.setText(moneyStr);
        }
    }

    @Override
    public void onClick(View v) {
        if (state == 1) {
            return;
        }
        setVisibility(View.GONE);
    }
}
