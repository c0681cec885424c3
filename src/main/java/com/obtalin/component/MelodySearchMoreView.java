/*
 * Footer for a paged search list that adds a feedback view to the base load-more states. The base
 * class inflates the layout from getLayoutResId, and init looks up the feedback view inside it.
 * Each state method hides that view except the no-more state. That state shows the view and wires
 * its text to open a feedback web page for the current user and device.
 */
package com.obtalin.component;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.activity.WebViewActivity;
import com.obtalin.component.ultraptr.mvc.ILoadViewFactory;
import com.obtalin.manager.ActivityManager;
import com.obtalin.model.TokenInfo;
import com.obtalin.template.LoadMoreViewWrapper;

public class MelodySearchMoreView extends LoadMoreViewWrapper {
    private View mFeedbackView;

    @Override
    public void init(ILoadViewFactory.FootViewAdder footViewHolder, View.OnClickListener onClickRefreshListener) {
        super.init(footViewHolder, onClickRefreshListener);
        // root is the footer inflated by the superclass init, so this lookup must come after the
        // super call.
        mFeedbackView = root.findViewById(R.id.feed_back);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.search_nomore_foot;
    }

    public void showNormal() {
        super.showNormal();
        if(mFeedbackView != null) {
            mFeedbackView.setVisibility(View.GONE);
        }
    }

    public void showLoading() {
        super.showLoading();
        mFeedbackView.setVisibility(View.GONE);
    }

    public void showFail(Exception exception) {
        super.showFail(exception);
        mFeedbackView.setVisibility(View.GONE);
    }

    @Override
    public void showNomore() {
        super.showNomore();
        mFeedbackView.setVisibility(View.VISIBLE);
        // The listener is set again on every no-more state, and each call replaces the previous
        // one.
        mFeedbackView.findViewById(R.id.feedback_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from the activity the app's activity manager reports as current rather
                // than the footer's own context; when none is current, the click does nothing.
                Context context = ActivityManager.getInstance().currentActivity();
                if(context != null) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    TokenInfo info = AppData.getInstance().tokenInfo;
                    // The query carries the token and uid from the stored login info plus the
                    // device maker and model from Build.
                    String url = String.format("https://feedback.example/app/searchFeedback/index.php?token=%s&uid=%d&vendor=%s&model=%s", info.token, info.uid, Build.MANUFACTURER, Build.MODEL);
                    // The page address and title reach the web view activity only as intent extras
                    // under these two keys.
                    intent.putExtra("ACTION_WEBVIEW_URL",  url);
                    intent.putExtra("ACTION_WEBVIEW_TITLE", context.getResources().getString(R.string.search_melody_feedback));
                    context.startActivity(intent);
                }
            }
        });
    }

}
