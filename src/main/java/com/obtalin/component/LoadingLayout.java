/*
 * Wraps a content view in a FrameLayout that stacks loading, empty and failure views over it, and
 * the show methods switch which one is visible. Attributes read in the constructor name optional
 * layouts for each view. onFinishInflate inflates those layouts, or falls back to the overridable
 * create* factories, and then starts in the loading state. Tapping the default failure view runs
 * retry. If there is no network, retry shows a throttled toast; otherwise it shows loading and
 * hands control to the ReloadCallback.
 */
package com.obtalin.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtalin.R;
import com.obtalin.component.ultraptr.mvc.NetworkUtils;

public class LoadingLayout extends FrameLayout implements View.OnClickListener
{
    /**
     * Invoked by retry only when a network is present, and only after the loading view is already
     * showing; the implementation must later call one of the show methods to leave the loading
     * state.
     */
    public interface ReloadCallback
    {
        void onReload();
    }

    private View loadingView;
    private View emptyView;
    private View targetView;
    private View failureView;

    private int loadingViewId;
    private int emptyViewId;
    private int failureViewId;
    private int retryViewId;
    private int targetViewId;
    private String emptyTipMessage;
    private String failureTipMessage;
    /**
     * Default text of the toast that retry shows when there is no network; setFaitureToast
     * replaces it.
     */
    private String failureToast = "網路異常";


    private ReloadCallback reloadCallBack;

    public LoadingLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    public LoadingLayout(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    private void readAttributes(Context context, AttributeSet attributeSet)
    {
        // Starting the toast clock at construction means a no-network retry within the first
        // toastInterval milliseconds shows no toast.
        lastToastTime = System.currentTimeMillis();
        // A missing attribute yields 0, and onFinishInflate treats 0 as "build the default view".
        TypedArray ta = context.obtainStyledAttributes(attributeSet, R.styleable.LoadingLayout);
        loadingViewId = ta.getResourceId(R.styleable.LoadingLayout_loadingView, 0);
        emptyViewId = ta.getResourceId(R.styleable.LoadingLayout_emptyView, 0);
        failureViewId = ta.getResourceId(R.styleable.LoadingLayout_failureView, 0);
        retryViewId = ta.getResourceId(R.styleable.LoadingLayout_retryView, 0);
        targetViewId = ta.getResourceId(R.styleable.LoadingLayout_targetView, 0);
        ta.recycle();

    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // A target layout from the attribute is inflated with this as parent only to get
        // FrameLayout layout params; it is added explicitly below.
        if(targetViewId > 0)
        {
            targetView = inflateView(targetViewId, false);
        }

        // Without a target attribute, the first child declared in XML becomes the target and is
        // not added again, since it is already a child; a layout with neither throws.
        if(targetView == null)
        {
            if(getChildCount() > 0)
            {
                targetView = getChildAt(0);
            }
            else
            {
                throw new RuntimeException("targetView must be not null !");
            }
        }
        else
        {
            // Added before the overlays, so the target sits lowest in the FrameLayout's drawing
            // order, with loading, empty and failure drawn above it in that order.
            addView(targetView);
        }


        if(loadingViewId > 0)
        {
            loadingView = inflateView(loadingViewId, false);
        }

        if(loadingView == null)
        {
            loadingView = createLoadingView();
        }

        addView(loadingView);

        if(emptyViewId > 0)
        {
            emptyView = inflateView(emptyViewId, false);
        }

        if(emptyView == null)
        {
            emptyView = createEmptyView();
        }

        addView(emptyView);

        if(failureViewId > 0)
        {
            failureView = inflateView(failureViewId, false);
        }

        if(failureView == null)
        {
            failureView = createFailureView();
            addView(failureView);
        }
        else
        {
            // The retry id must exist inside the custom failure layout, because findViewById's
            // result is used without a check; clicks on that child go to this layout's onClick.
            if(retryViewId > 0)
            {
                failureView.findViewById(retryViewId).setOnClickListener(this);
            }
            addView(failureView);
        }

        // All four views exist at this point, so the layout starts in the loading state.
        showLoading();

    }

    public View getEmptyView()
    {
        return emptyView;
    }

    public View getTatgetView()
    {
        return targetView;
    }

    public View getFailureView()
    {
        return failureView;
    }

    public View getLoadingView()
    {
        return loadingView;
    }

    /**
     * Replacing a view removes the old one and appends the new one on top; the new view keeps its
     * own visibility until the next show call.
     */
    public void setEmptyView(View emptyView)
    {
        if(this.emptyView != null)
        {
            removeView(this.emptyView);
        }

        this.emptyView = emptyView;
        addView(emptyView);
    }

    /**
     * Same replace-and-append rule as setEmptyView.
     */
    public void setLoadingView(View loadingView)
    {
        if(this.loadingView != null)
        {
            removeView(this.loadingView);
        }

        this.loadingView = loadingView;
        addView(this.loadingView);
    }

    /**
     * Same replace-and-append rule as setEmptyView.
     */
    public void setFailureView(View failureView)
    {
        if(this.failureView != null)
        {
            removeView(this.failureView);

        }

        this.failureView = failureView;
        addView(this.failureView);
    }

    public void setFaitureToast(String faitureToast) {
        this.failureToast = faitureToast;
    }

    /**
     * Tip messages are read only when the default views are created in onFinishInflate, so setting
     * them afterwards does not change text already shown.
     */
    public void setFaitureTipMessage(String faitureTipMessage) {
        this.failureTipMessage = faitureTipMessage;
    }

    public void setEmptyTipMessage(String emptyTipMessage) {
        this.emptyTipMessage = emptyTipMessage;
    }


    /**
     * Unlike the other show methods, this dereferences all four views with no null check, so it
     * must run only after onFinishInflate has set them.
     */
    public void showLoading()
    {
        loadingView.setVisibility(View.VISIBLE);
        targetView.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.INVISIBLE);
        failureView.setVisibility(View.INVISIBLE);
    }

    /**
     * Each show method makes one view VISIBLE and the rest INVISIBLE, skipping any that are null;
     * INVISIBLE views keep their layout space.
     */
    public void showContent()
    {
        if(targetView != null)
        {
            targetView.setVisibility(VISIBLE);
        }

        if(loadingView != null)
        {
            loadingView.setVisibility(INVISIBLE);
        }

        if(emptyView != null)
        {
            emptyView.setVisibility(INVISIBLE);
        }

        if(failureView != null)
        {
            failureView.setVisibility(INVISIBLE);
        }
    }

    public void showFailure()
    {
        if(targetView != null)
        {
            targetView.setVisibility(INVISIBLE);
        }

        if(loadingView != null)
        {
            loadingView.setVisibility(INVISIBLE);
        }

        if(emptyView != null)
        {
            emptyView.setVisibility(INVISIBLE);
        }

        if(failureView != null)
        {
            failureView.setVisibility(VISIBLE);
        }
    }


    public void showEmpty()
    {
        if(targetView != null)
        {
            targetView.setVisibility(INVISIBLE);
        }

        if(loadingView != null)
        {
            loadingView.setVisibility(INVISIBLE);
        }

        if(emptyView != null)
        {
            emptyView.setVisibility(VISIBLE);
        }

        if(failureView != null)
        {
            failureView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Detached inflation returns a view without params from this parent, so the later addView
     * gives it FrameLayout defaults; otherwise the XML params are generated against this layout
     * without attaching it. Either way the caller adds the view.
     */
    protected View inflateView(int resId, boolean detached)
    {
        return detached ? LayoutInflater.from(getContext()).inflate(resId, null)
                : LayoutInflater.from(getContext()).inflate(resId, this, false);
    }

    public void setOnReloadCallBack(ReloadCallback callBack)
    {
        this.reloadCallBack = callBack;
    }

    /**
     * Time of the last no-network toast in milliseconds; together with toastInterval it spaces out
     * repeated toasts.
     */
    private long lastToastTime ;
    private final int toastInterval = 1000;
    private long currentTime = 0;

    @Override
    public void onClick(View v)
    {
    }


    protected void retry()
    {

        // Without a network, show the failure toast at most once per interval
        if (!NetworkUtils.hasNetwork(getContext())) {
            currentTime = System.currentTimeMillis();
            // Example: with lastToastTime at 10000, a tap at 10800 gives 800, which is not over
            // 1000, so no toast; a tap at 11200 gives 1200, shows the toast and moves
            // lastToastTime to 11200.
            if (currentTime - lastToastTime > toastInterval) {
                showToast(failureToast);
                lastToastTime = currentTime;
            }
        } else {
            // With a network, a missing callback throws rather than doing nothing; loading is
            // shown before onReload, so the callback starts from the loading state.
            if (reloadCallBack == null) {
                throw new RuntimeException("You must be set setOnReloadCallBack");
            }
            showLoading();
            reloadCallBack.onReload();
        }
    }

    protected void showToast(String message)
    {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Default failure view: a centered 14sp black label whose own click triggers retry, so the
     * whole label is the retry target.
     */
    protected View createFailureView()
    {
        TextView failureTextView = new TextView(getContext());
        failureTextView.setTextColor(Color.BLACK);
        failureTextView.setGravity(Gravity.CENTER);
        failureTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        String failureTipMessage = getFaitureTipMessage();
        if(!TextUtils.isEmpty(failureTipMessage))
        {
            failureTextView.setText(failureTipMessage);
        }

        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        failureTextView.setLayoutParams(layoutParams);


        failureTextView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                retry();
            }
        });

        return failureTextView;
    }

    protected View createLoadingView()
    {
        ProgressBar progressBar = new ProgressBar(getContext());
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(layoutParams);
        return progressBar;
    }

    protected View createEmptyView()
    {
        TextView emptyTextView = new TextView(getContext());
        emptyTextView.setTextColor(Color.BLACK);
        emptyTextView.setGravity(Gravity.CENTER);
        emptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        String emptyTipMessage = getEmptyTipMessage();
        if(!TextUtils.isEmpty(emptyTipMessage))
        {
            emptyTextView.setText(emptyTipMessage);
        }

        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        emptyTextView.setLayoutParams(layoutParams);



        return emptyTextView;
    }

    /**
     * Null or empty messages fall back to built-in default text, so the default empty view never
     * shows a blank label.
     */
    protected String getEmptyTipMessage()
    {
        if(TextUtils.isEmpty(emptyTipMessage))
        {
            return "沒有任何數據";
        }

        return emptyTipMessage;
    }

    /**
     * Same fallback as getEmptyTipMessage, with its own default text.
     */
    protected String getFaitureTipMessage()
    {
        if(TextUtils.isEmpty(failureTipMessage))
        {
            return "點擊重試";
        }

        return failureTipMessage;
    }
}
