/*
 * Shows one gift tip: the sender's nick in yellow before the message, the gift icon loaded through
 * Glide, and an " xN" count. bind cancels any running animation and fills in the content. It then
 * slides the row in from the left when giftData was null, which means the first show since
 * creation or reset, or else pulses the count. reset clears the bound data and hides the view, so
 * the next bind slides in again.
 */
package com.obtalin.component;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.ktv.beans.gson.KtvGiftInfo;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.EllipsizeUtils;
import com.utils.Logger;

public class GiftTipItemView extends LinearLayout implements View.OnClickListener, GiftTipBinder {

    private TextView contentView;
    private ImageView giftImage;
    private TextView countView;

    private View bodyView;

    private int imageSize;

    /**
     * A null value marks that the next bind is a first show.
     */
    private KtvGiftInfo giftData;

    /**
     * Kept so that the next bind can cancel a slide that is still running.
     */
    private ObjectAnimator slideAnimator;

    public GiftTipItemView(Context context) {
        super(context);
        initViews();
    }

    public GiftTipItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.view_gift_tip_item, this);
        countView = (TextView) findViewById(R.id.tv_count);
        giftImage = (ImageView) findViewById(R.id.img_gift);
        contentView = (TextView) findViewById(R.id.tv_content);
        // LinkMovementMethod makes any clickable spans in the content respond to touches.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        bodyView = findViewById(R.id.ll_content_body);
        // mutate() gives this view its own drawable state, so the alpha of 100 out of 255 does not
        // change the same background elsewhere.
        bodyView.getBackground().mutate().setAlpha(100);
        // Glide is given this size so it decodes the icon as a 30dp square.
        imageSize = DensityUtils.dip2px(getContext(), 30.0F);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void bind(KtvGiftInfo giftInfo) {
        // All animations are cancelled and the translation is reset first, so the new animation
        // starts with the view at rest.
        countView.clearAnimation();
        clearAnimation();
        giftImage.clearAnimation();
        bodyView.clearAnimation();
        if (slideAnimator != null) {
            slideAnimator.cancel();
        }
        ViewCompat.setTranslationX(this, 0);
        // A null gift only stops the animations; the bound data, text and visibility stay as they
        // were.
        if (giftInfo == null) {
            return;
        }
        boolean isFirstShow = false;
        if (giftData == null) {
            isFirstShow = true;
        }
        Logger.log("Chat", "IsFirstShow : " + isFirstShow);
        giftData = giftInfo;

        countView.setText(" x" + giftInfo.count + "");

        Glide.with(AppApplication.getContext()).load(giftInfo.icon)
                .placeholder(R.drawable.shape_retangle_img_loading_bg)
                .error(R.drawable.shape_retangle_img_loading_bg)
                .diskCacheStrategy(DiskCacheStrategy.RESULT).override(imageSize, imageSize)
                .centerCrop()
                .into(giftImage);
        if (!TextUtils.isEmpty(giftInfo.icon)) {
            Logger.log("Chat", "Gift ---------------> " + giftInfo.icon);
        }
        SpannableStringBuilder sb = buildNameSpan(giftInfo.uid, giftInfo.name, giftInfo.message);
        // A null span leaves the previous content text in place.
        if (sb != null) {
            contentView.setText(sb);
        }
        setVisibility(View.VISIBLE);
        if (isFirstShow) {
            // The keyframes -width, 0, -40, 0 over 500 ms slide the row in and then give a 40 px
            // bounce; before the first layout getWidth() is 0, so only the bounce shows.
            ViewCompat.setTranslationX(this, -getWidth());
            ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationX", -getWidth(), 0, -40, 0);
            slideAnimator = animator;
            animator.setInterpolator(new LinearInterpolator());
            animator.setDuration(500);
            animator.start();
        } else {
            // The count scales up to 2x and back to 1x over 400 ms.
            float[] props = new float[]{1.0f, 1.2f, 1.6f, 2.0f, 1.6f, 1.2f, 1.0f};
            ObjectAnimator.ofPropertyValuesHolder(countView, PropertyValuesHolder.ofFloat("scaleX", props),
                    PropertyValuesHolder.ofFloat("scaleY", props))
                    .setDuration(400).start();
        }
    }

    /**
     * An empty nick falls back to the user id as text, so null comes back only when content is
     * empty. Example: uid 1234, an empty nick and the content "sent a rose" give "1234  sent a
     * rose", with the first four characters coloured.
     */
    public SpannableStringBuilder buildNameSpan(int userId, String nick, String content) {
        if (TextUtils.isEmpty(nick)) {
            nick = userId + "";
        }
        if (TextUtils.isEmpty(nick) || TextUtils.isEmpty(content)) {
            return null;
        }
        // Nicks longer than 12 characters are cut to the first 12 and given "...".
        nick = EllipsizeUtils.ellipsize(nick, 12, "...");
        SpannableStringBuilder sb = com.obtalin.im.utils.TextUtils.getInstance().getSmallSpanStrBuilder(nick + "  " + content);
        // The colour span covers the shortened nick, not the two spaces or the message.
        sb.setSpan(new ForegroundColorSpan(Color.parseColor("#FFF95D")), 0, nick.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    @Override
    public void reset() {
        // Clearing giftData makes the next bind count as a first show; INVISIBLE keeps the space
        // the view takes up in the layout.
        giftData = null;
        setVisibility(View.INVISIBLE);
    }

    @Override
    public KtvGiftInfo getBindData() {
        return giftData;
    }
}
