/*
 * Shows one tip row at a time inside a frame, replaces the current row as soon as each tip
 * arrives, and removes everything 2500 ms after the last tip. addTip hands the message through
 * pendingItems to showNext, which takes a view cached per item type, binds it through a
 * ViewAdapter and restarts the hide timer. The first tip after a hide or a reset slides in from
 * the left; later tips swap in without animation. Detaching calls reset, which empties the view
 * cache and the list.
 */
package com.obtalin.component;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.finalteam.toolsfinal.coder.MD5Coder;

import com.bumptech.glide.Glide;
import com.obtalin.AppApplication;
import com.obtalin.AppCacheDir;
import com.obtalin.R;
import com.obtalin.model.SimpleTipItemInfo;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.EllipsizeUtils;
import com.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SingleTipLayout extends FrameLayout {
    private static final String TAG = SingleTipLayout.class.getSimpleName();
    private ViewAdapter viewAdapter;
    private int marginPx;

    /**
     * 前后两个messge间相隔时间
     */
    private long spacingTime;
    /**
     * Holds at most one item: addTip adds a message and showNext removes it straight away.
     */
    private List<SimpleTipItemInfo> pendingItems;
    /**
     * One view per item type; tips of the same type reuse that view and rebind it.
     */
    private SparseArray<View> viewCache;
    /**
     * How long a row stays after the latest tip before hideRunnable clears it.
     */
    private final long displayTime = 2500;
    private final long hideDelay = 1000;
    /**
     * True when the next tip should slide in; a hide or a reset sets it, and showNext clears it.
     */
    private boolean firstShow = true;
    private long animInDuration = 150;
    private boolean persistent;

    public SingleTipLayout(@NonNull Context context) {
        super(context);
        initFields();
    }

    public SingleTipLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initFields();
    }

    private void initFields() {
        spacingTime = 1000;
        pendingItems = new ArrayList<>();
        viewCache = new SparseArray<>();
        marginPx = DensityUtils.dpToPx(getContext(), 5);
    }

    public void setSpacingTime(long spacingTime) {
        this.spacingTime = spacingTime;
    }

    /**
     * The flag is stored for reset, and the last call wins. Every tip is shown at once, in place
     * of the current one.
     */
    public void addTip(boolean persistent, SimpleTipItemInfo message) {
        this.persistent = persistent;
        if (message != null) {
            pendingItems.add(message);
            showNext();
        }
    }

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears the row and re-arms the slide-in for the next tip; with no child, nothing
            // changes.
            if (getChildAt(0) != null) {
                firstShow = true;
                removeAllViews();
            }
        }
    };

    private void showNext() {
        // Done first because a cached view of the same type may still be this frame's child, and
        // adding a view that already has a parent throws IllegalStateException.
        removeAllViews();
        SimpleTipItemInfo simpleTipItemInfo = pendingItems.remove(0);
        View view = getOrCreateView(simpleTipItemInfo);
        // A view inflated with no parent has no params on first use. After that it keeps the ones
        // set here, since removing a view leaves its params on it.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        params.gravity = Gravity.CENTER_VERTICAL;
        params.leftMargin = marginPx;
        addView(view, params);
        if (firstShow) {
            animateIn(view);
            firstShow = false;
        }
        // Restarting the timer on each tip keeps the row until 2500 ms after the latest one: tips
        // at 0 ms and 2000 ms hide it at 4500 ms.
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, displayTime);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        reset();
    }

    protected void animateIn(final View view) {
        view.clearAnimation();
        // Measuring before layout gives the width needed to start the view fully off to the left;
        // translation then animates back to 0 in 150 ms.
        view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        ViewCompat.setX(view, -view.getMeasuredWidth());
        view.animate().translationX(0).setDuration(animInDuration).start();
        logEvent("AnimIn");
    }


    public void reset() {
        // With persistent set, a hide that is already posted stays queued; showNext removes it and
        // posts it again when the next tip arrives.
        if(!persistent) {
            removeCallbacks(hideRunnable);
        }
        firstShow = true;
        removeAllViews();
        // Clearing the cache makes the next tip inflate and bind fresh views.
        if (viewCache != null) {
            viewCache.clear();
        }
        if (pendingItems != null) {
            pendingItems.clear();
        }
    }


    private View getOrCreateView(SimpleTipItemInfo item) {
        if (viewAdapter == null) {
            viewAdapter = new DefaultViewAdapter();
        }
        View result;
        if (viewCache.indexOfKey(item.type) < 0) {
            result = viewAdapter.createView(this, item.type);
            viewCache.put(item.type, result);
        } else {
            result = viewCache.get(item.type);
        }
        // Bound on every call, cached or new, so the view always shows this item.
        viewAdapter.bindView(result, item);

        return result;
    }


    private void logEvent(String event) {
        Logger.log(TAG, event);
    }

    public static class DefaultViewAdapter implements ViewAdapter {

        @Override
        public View createView(ViewGroup parent, int itemType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return inflater.inflate(R.layout.view_gift_tip_item, null);
        }

        @Override
        public void bindView(View view, SimpleTipItemInfo msg) {
            view.setVisibility(VISIBLE);
            TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
            ImageView img_gift = (ImageView) view.findViewById(R.id.img_gift);
            TextView tv_count = (TextView) view.findViewById(R.id.tv_count);
            View ll_content_body = view.findViewById(R.id.ll_content_body);
            // Alpha 100 of 255 makes the row background partly transparent; it is set again on
            // every bind.
            ll_content_body.getBackground().setAlpha(100);
            tv_count.setText("x " + msg.count);

            String iconUri = msg.icon;

            String suffix = ".png";
            // The suffix runs from the last dot to the end, so an icon ending in "gift.webp" gives
            // ".webp"; with no dot it stays ".png".
            if(!TextUtils.isEmpty(iconUri) && iconUri.lastIndexOf(".") != -1) {
                try {
                    suffix = iconUri.substring(iconUri.lastIndexOf("."), iconUri.length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The view is reused across tips, so the previous image and any load still running for
            // it are cleared before a new one starts.
            Glide.clear(img_gift);
            img_gift.setImageDrawable(null);
            if (!TextUtils.isEmpty(iconUri)) {
                if(msg.type == 3) {
                    // the icon is a resource id
                    Glide.with(AppApplication.getContext())
                            .load(Integer.valueOf(Integer.parseInt(iconUri)))
                            .placeholder(R.drawable.defined_loading_bg)
                            .centerCrop()
                            .into(img_gift);
                } else {
                    // Other types load only an already cached file, named by the MD5 of the URI
                    // plus the suffix. If that file is absent, img_gift stays empty.
                    String cachePath = AppCacheDir.getPicCacheDir() + MD5Coder.getMD5Code(iconUri) + suffix;
                    File cacheFile = new File(cachePath);
                    if (cacheFile.exists()) {
                        Glide.with(AppApplication.getContext()).load(cacheFile)
                                .placeholder(R.drawable.defined_loading_bg)
                                .centerCrop()
                                .into(img_gift);
                    }
                }
            }

            // An empty name becomes one space, so the highlight span is never empty. Names longer
            // than 12 chars are cut to 12 plus "...", so a 20-char name becomes 15 chars.
            String name = (TextUtils.isEmpty(msg.name)) ? " " : msg.name;
            name = EllipsizeUtils.ellipsize(name, 12, "...");
            String content = msg.content;
            SpannableStringBuilder charSequence = com.obtalin.im.utils.TextUtils.getInstance().getSmallSpanStrBuilder(name + "  " + content);
            // Only the name, which opens the text, gets the colour; the two spaces and the content
            // keep the default.
            charSequence.setSpan(new ForegroundColorSpan(Color.parseColor("#FFF95D")), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_content.setText(charSequence);
            // Lets clickable spans in the text react to taps.
            tv_content.setMovementMethod(LinkMovementMethod.getInstance());
            // Type 1 shows text only. INVISIBLE keeps the count's space in the row, while GONE
            // frees the image's space.
            if (msg.type == 1) {
                img_gift.setVisibility(GONE);
                tv_count.setText("");
                tv_count.setVisibility(INVISIBLE);
            } else {
                img_gift.setVisibility(View.VISIBLE);
                tv_count.setVisibility(VISIBLE);
            }
        }
    }


    public interface ViewAdapter {
        /**
         * createView runs once per type until the cache is cleared; bindView runs for every tip.
         */
        View createView(ViewGroup parent, int itemType);

        void bindView(View view, SimpleTipItemInfo msg);
    }
}
