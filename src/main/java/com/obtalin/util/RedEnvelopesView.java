package com.obtalin.util;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.component.AvatarView;
import com.obtalin.component.ultraptr.mvc.NetworkUtils;
import com.obtalin.model.gson.RedEnvelopesInfo;

/**
 * A card overlay, hidden by default, that shows one RedEnvelopesInfo and turns taps into
 * RedEnvelopesListener callbacks. initViews inflates the card from the envelopesLayout attribute
 * or view_red_envelopes, centers rl_base and records the content text's starting size and colors.
 * bindEnvelope fills the card for either the available state or the failed state. The open,
 * lucky-list and close buttons then report to the listener with the bound envelope, which stays
 * null until bindEnvelope runs. Tapping open spins and disables that button until resetOpenView
 * undoes both, and closing runs dismissWithAnimation, which calls resetOpenView before shrinking
 * the card away.
 */
public class RedEnvelopesView extends RelativeLayout implements View.OnClickListener {

    private View baseLayout;
    private TextView lookLuckyView;
    private View openView;
    private AvatarView avatarView;
    private TextView nameView;
    private TextView contentView;
    private TextView typeView;
    /**
     * A new animator is created on every accepted tap of the open button, and resetOpenView
     * cancels it.
     */
    private ObjectAnimator rotationAnimator;
    /**
     * Size in pixels and colors of tv_content as inflated; bindEnvelope restores them first
     * because the box branches overwrite them.
     */
    private float contentTextSize;
    private ColorStateList contentTextColors;

    private RedEnvelopesListener listener;
    private RedEnvelopesInfo envelopeInfo;

    public RedEnvelopesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public RedEnvelopesView(Context context) {
        super(context);
        initViews(context, null);
    }

    private void initViews(Context context, AttributeSet attrs) {
        int resourceId = R.layout.view_red_envelopes;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RedEnvelopesView, 0, 0);
            // A custom envelopesLayout must still contain every id looked up below, because each
            // findViewById result is used straight away.
            resourceId = typedArray.getResourceId(R.styleable.RedEnvelopesView_envelopesLayout, R.layout.view_red_envelopes);
            typedArray.recycle();
        }
        inflate(context, resourceId, this);
        // The view starts GONE, and bindEnvelope never changes its visibility, so callers must
        // show it themselves.
        setVisibility(View.GONE);
        baseLayout = findViewById(R.id.rl_base);
        baseLayout.setOnClickListener(this);
        // The cast holds only while rl_base is a direct child of this RelativeLayout;
        // CENTER_IN_PARENT then centers the card whatever the inflated layout said.
        LayoutParams baseLayoutParams = (LayoutParams) baseLayout.getLayoutParams();
        baseLayoutParams.addRule(CENTER_IN_PARENT);

        lookLuckyView = (TextView) findViewById(R.id.tv_look_lucky);
        lookLuckyView.setOnClickListener(this);

        openView = findViewById(R.id.tv_open);
        openView.setOnClickListener(this);
        // 消费点击事件，不传递到下层
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            }

        });
        findViewById(R.id.ibtn_close).setOnClickListener(this);

        avatarView = (AvatarView) findViewById(R.id.avatar);
        nameView = (TextView) findViewById(R.id.tv_name);
        contentView = (TextView) findViewById(R.id.tv_content);
        contentTextSize = contentView.getTextSize();
        contentTextColors = contentView.getTextColors();
        typeView = (TextView) findViewById(R.id.tv_type);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_open:
                // Without a network only a toast is shown: no spin starts, no listener call is
                // made, and the button stays enabled.
                if (NetworkUtils.hasNetwork(v.getContext())) {
                    // Spins endlessly at one turn per second until resetOpenView
                    // cancels it. The button is disabled so a second tap cannot start another
                    // animator.
                    rotationAnimator = ObjectAnimator.ofFloat(v, "rotationY", 0.0f, 360.0f).setDuration(1000);
                    rotationAnimator.setInterpolator(new LinearInterpolator());
                    rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                    rotationAnimator.setRepeatMode(ObjectAnimator.RESTART);
                    rotationAnimator.start();

                    v.setEnabled(false);

                    if (listener != null) {
                        listener.onOpenRedEnvelopes(this, envelopeInfo);
                    }
                } else {
                    ToastUtils2.show(R.string.network_unavailable);
                }

                break;
            case R.id.tv_look_lucky:
                if (NetworkUtils.hasNetwork(v.getContext())) {
                    if (listener != null) {
                        listener.onShowRedEnvelopesDetail(this, envelopeInfo);
                    }
                } else {
                    ToastUtils2.show(R.string.network_unavailable);
                }

                break;
            case R.id.ibtn_close:
                if (listener != null) {
                    // The boolean is true when openView is GONE, which bindEnvelope sets for any
                    // non-zero type. With no listener set, a close tap does nothing at all, not
                    // even dismissing.
                    listener.onSwitchRedEnvelopes(this, openView.getVisibility() == View.GONE, envelopeInfo);
                    if (getVisibility() == VISIBLE) {
                        dismissWithAnimation();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    private void dismissWithAnimation() {
        resetOpenView();
        // Shrinks the card to 0.2 scale over 300 ms. On end or cancel the whole view goes GONE and
        // the card's scale returns to 1, so the next time it is shown it appears at full size.
        ViewCompat.animate(baseLayout).scaleX(0.2f).scaleY(0.2f).setDuration(300).setListener(new ViewAnimEndListener() {

            @Override
            public void onAnimationEnd(View view) {
                setVisibility(GONE);
                ViewCompat.setScaleX(view, 1.0f);
                ViewCompat.setScaleY(view, 1.0f);
            }

            @Override
            public void onAnimationCancel(View view) {
                setVisibility(GONE);
                ViewCompat.setScaleX(view, 1.0f);
                ViewCompat.setScaleY(view, 1.0f);
            }
        }).start();
    }

    /**
     * 绑定红包数据
     *
     * @param type           0获取红包，其他为领取失败
     * @param envelopeInfo   红包数据
     */
    public void bindEnvelope(int type, RedEnvelopesInfo envelopeInfo) {
        this.envelopeInfo = envelopeInfo;
        // Restoring the captured style first keeps one bind from carrying into the next: after a
        // failed box set 15sp, binding a normal envelope goes back to the inflated size.
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentTextSize);
        contentView.setTextColor(contentTextColors);
        // Type 0 shows the sender, the message and the open button; any other type shows a failure
        // message and hides the open button.
        if (type == 0) {
            avatarView.setUid(envelopeInfo.uid);
            nameView.setText(envelopeInfo.username);
            contentView.setText(envelopeInfo.mess);

            openView.setVisibility(View.VISIBLE);

            // Box envelopes get a smaller 12sp message and no type label.
            if (envelopeInfo.isBox()) {
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                contentView.setTextColor(Color.parseColor("#88f9f3da"));
                typeView.setVisibility(View.GONE);
            } else {
                typeView.setVisibility(View.VISIBLE);
                // TYPE_ALL shows the "to all" text; any other value shows the "to singer" text.
                typeView.setText(envelopeInfo.type == RedEnvelopesInfo.TYPE_ALL ? getResources().getString(R.string.send_red_envelopes_to_all)
                    : getResources().getString(R.string.send_red_envelopes_to_singer));
            }
            // TYPE_SINGER hides the link to the lucky list.
            if (envelopeInfo.type == RedEnvelopesInfo.TYPE_SINGER) {
                lookLuckyView.setVisibility(View.GONE);
            } else {
                lookLuckyView.setVisibility(View.VISIBLE);
            }
        } else {
            avatarView.setUid(envelopeInfo.uid);
            typeView.setVisibility(View.GONE);
            nameView.setText(envelopeInfo.username);
            contentView.setText(getContext().getResources().getString(
                envelopeInfo.isBox() ? R.string.get_red_envelopes_box_faiture : R.string.get_red_envelopes_faiture));
            if (envelopeInfo.isBox()) {
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                contentView.setTextColor(Color.parseColor("#fffe86"));
            }
            openView.setVisibility(View.GONE);
        }
    }

    /**
     * Only one listener is kept: a later call replaces it, and null turns all callbacks off.
     */
    public void setOpenRedEnvelopesListener(RedEnvelopesListener listener) {
        this.listener = listener;
    }

    /**
     * Cancels a running spin, turns the button back to rotationY 0 and enables it again; with no
     * running animator, only the reset and the re-enable take effect. dismissWithAnimation calls
     * it, and outside callers can also use it to make the open button usable again.
     */
    public void resetOpenView() {
        if (openView != null) {
            if (rotationAnimator != null && rotationAnimator.isRunning()) {
                rotationAnimator.cancel();
            }
            openView.clearAnimation();
            ViewCompat.setRotationY(openView, 0);
            openView.setEnabled(true);
        }
    }
}
