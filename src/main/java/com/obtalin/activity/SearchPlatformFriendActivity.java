/*
 * Shows the platform friend list as a web page loaded into a WebView, with the user's token passed
 * in the page URL. A WebViewClient keeps every link inside the same WebView and shows the loading
 * view while a page loads. The empty-tips layout is configured with a message and icon, and the
 * screen registers with EventBus on create and unregisters on destroy.
 */
package com.obtalin.activity;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.event.ClientEvent;
import com.obtalin.im.fragments.AttenDialogFragment;
import com.obtalin.model.UserInfo;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

/**
 * 好友列表界面
 */
public class SearchPlatformFriendActivity extends BaseActivity {
    public static final String TAG = SearchPlatformFriendActivity.class.getSimpleName();
    public static final String PlatformFB = "2";
    public static final String PlatformRC = "1";

    private WebView mWebView;
    private View mEmptyView;
    private View loadingView_;

    /**
     * Returning true after loading the URL itself keeps navigation inside this WebView instead of
     * handing links to another app.
     */
    private WebViewClient webViewClient_ = new WebViewClient(){
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.d("WebViewActivity", "url:%s", new Object[]{url});
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The loading view is shown when each page starts and hidden when it finishes,
            // including for pages reached through links.
            loadingView_.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingView_.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_search_platform_friend);

        EventBus.getDefault().register(this);

        findTextViewById(R.id.action_title).setText(R.string.rc_friend);
        mEmptyView = findViewById(R.id.tips_layout);
        loadingView_ = findViewById(R.id.loading);
        // Sets up the empty-state view: message text, a top icon, and the action button hidden.
        TextView infoTv = (TextView) mEmptyView.findViewById(R.id.tips_info_tv);
        infoTv.setText(R.string.tips_no_plat_friend);
        infoTv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tip_no_focus_fans), null, null);
        ((TextView) mEmptyView.findViewById(R.id.tips_action_tv)).setVisibility(View.GONE);
        mWebView = (WebView) findViewById(R.id.mWebView);

        WebSettings webSettings = mWebView.getSettings();

        // JavaScript is turned on for the loaded page; the zoom and viewport settings fit the page
        // to the screen.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);          //支持缩放
        webSettings.setBuiltInZoomControls(true);  //启用内置缩放装置
        webSettings.setUseWideViewPort(true);      //将图片调整到适合webview的大小
        webSettings.setLoadWithOverviewMode(true); //缩放至屏幕的大小

        mWebView.setWebViewClient(webViewClient_);

        // Loads the follow page as soon as the screen is created; showRCAuthDialog builds the same
        // URL.
        checkPlatformPrivilege();

    }



    public void showRCAuthDialog() {
        String url = String.format("https://www.app.example/app/follow/?os=%s&token=%s", "android", AppData.getInstance().tokenInfo.token);
        mWebView.loadUrl(url);
    }

    public void checkPlatformPrivilege(){
        // The token from AppData is inserted into the query string exactly as stored.
        String url = String.format("https://www.app.example/app/follow/?os=%s&token=%s","android",AppData.getInstance().tokenInfo.token);
        mWebView.loadUrl(url);
    }


    /**
     * Gives the class a public event method for the EventBus register call in onActivityCreate; it
     * does nothing with events.
     */
    public void onEventMainThread(final ClientEvent evt) {
    }

    protected AttenDialogFragment.OnItemClickListener mOnItemClickListener = new AttenDialogFragment.OnItemClickListener() {
        @Override
        public void onClickItem(ViewGroup parent, View vChild, int position, Parcelable parcelable) {
            final UserInfo info = (UserInfo) parcelable;
            switch (position) {
            }
        }
    };

    private void setFocus(ContentValues info, boolean isFocus) {
    }

    @Override
    protected void onActivityDestroy() {
        // Pairs with the register call in onActivityCreate.
        EventBus.getDefault().unregister(this);
        super.onActivityDestroy();
    }
}
