/*
 * Restyles LoadingLayout by overriding its view factories and its toast. The loading view comes
 * from a layout resource, and the empty and failure views are TipContentView instances; the
 * failure view's button runs retry. The factories run from the superclass's onFinishInflate, when
 * the matching layout attribute is absent.
 */
package com.obtalin.component;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.obtalin.R;
import com.obtalin.family.views.TipContentView;
import com.obtalin.util.ToastUtils2;

public class RCLoadingLayout extends LoadingLayout
{
    public RCLoadingLayout(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RCLoadingLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View createLoadingView()
    {
        // Inflated detached, so the superclass's addView gives it FrameLayout default params,
        // which fill the container.
        return inflateView(R.layout.view_loading, true);
    }


    @Override
    protected View createEmptyView()
    {

        TipContentView emptyTipContentView = new TipContentView(getContext());
        // Uses the superclass getter, so the default empty text applies when no message was set.
        emptyTipContentView.showEmptyTip(getEmptyTipMessage());
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        emptyTipContentView.setLayoutParams(layoutParams);
        return emptyTipContentView;
    }

    @Override
    protected View createFailureView()
    {
        TipContentView failureTipContentView = new TipContentView(getContext());
        failureTipContentView.showLoadFailed();
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        failureTipContentView.setLayoutParams(layoutParams);
        failureTipContentView.setOnTipViewHandler(new TipContentView.OnTipButtonClickListener()
        {
            @Override
            public void onTipButtonClick(View v)
            {
                retry();
            }
        });
        return failureTipContentView;
    }

    /**
     * Returns the retry string resource regardless of any message set through
     * setFaitureTipMessage.
     */
    @Override
    protected String getFaitureTipMessage()
    {
        return getResources().getString(R.string.retry);
    }

    @Override
    protected void showToast(String message)
    {
        // Routes every toast from retry through ToastUtils2 instead of Toast.makeText.
        ToastUtils2.show(message);
    }

}
