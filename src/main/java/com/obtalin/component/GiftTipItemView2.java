/*
 * Inflates a fixed layout into this LinearLayout, keeps references to its avatar, nickname, count,
 * gift image, content text and content body views, and returns the gift record held in bindData
 * through getBindData.
 */
package com.obtalin.component;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.ktv.beans.gson.KtvGiftInfo;
import com.obtalin.util.DensityUtils;

/**
 * 礼物条显示控件
 *
 */
public class GiftTipItemView2 extends LinearLayout implements View.OnClickListener {
    private TextView nickText;
    private TextView countText;
    private ImageView giftImage;
    private TextView contentText;
    private View contentBody;

    private AvatarView avatarView;
    private KtvGiftInfo bindData;
    private int iconSize;

    public GiftTipItemView2(Context context) {
        super(context);
        initViews();
    }

    public GiftTipItemView2(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Both constructors call this. Inflating with this as the root attaches the layout's views as
     * children here, so the findViewById calls below can find them.
     */
    private void initViews(){
        inflate(getContext(), R.layout.view_gift_tip_item2,this);
        avatarView = findViewById(R.id.avatar);
        nickText = findViewById(R.id.tv_nick);
        countText = findViewById(R.id.tv_count);
        giftImage = findViewById(R.id.img_gift);
        contentText = findViewById(R.id.tv_content);
        // Without this movement method, clickable spans in the content text would not react to
        // taps.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        contentBody = findViewById(R.id.ll_content_body);
        // The 30 dp icon size is stored in pixels for this screen's density.
        iconSize = DensityUtils.dpToPx(getContext(), 30);
    }

    public KtvGiftInfo getBindData() {
        return bindData;
    }

    @Override
    public void onClick(View v) {

    }

}
