/*
 * Shows a URL in a centered dialog WebView and routes navigation out of it. setupViews reads the
 * "url" argument from newInstance and lets handleUrl divert app-scheme or non-web links,
 * dismissing the dialog if it did. Otherwise it records the starting host as trustedHost and loads
 * the URL with token and ver query parameters added. The WebViewClient sends every navigation back
 * through handleUrl, stores the host of each page that starts loading in pageHost, and toggles the
 * loading and error views. Page scripts reach JsBridge under the name "invoke", and its plugin
 * calls are forwarded to KtvManager2 only while pageHost still matches trustedHost.
 */
package com.obtalin.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.ktv.KtvManager2;
import com.obtalin.ktv.beans.gson.PluginInfo;
import com.obtalin.util.UrlUtils;
import com.utils.GsonTools;
import com.utils.Logger;
import com.utils.UriHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewFragment extends NormalDialogFragment implements View.OnClickListener {

    private WebView webView;
    private View loadingView;
    private View errorView;
    /**
     * Both hosts are volatile because JsBridge methods run on a WebView background thread, while
     * the client callbacks write pageHost on the UI thread.
     */
    private volatile String trustedHost;
    private volatile String pageHost;

    private OnDismissCallback dismissCallback;

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissCallback != null) {
            dismissCallback.onDismiss(dialog);
        }
    }

    /**
     * shouldOverrideUrlLoading always returns true, so the WebView never follows a link by itself;
     * handleUrl decides whether to load it, hand it to another app, or open it in-app.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        private int count = 0;
        // Each run increments count and reposts itself 500 ms later until count reaches 5.
        // onPageFinished resets count to 0 first, so after a finished page it runs five times:
        // counts 1 to 4 repost, and 5 stops.
        Runnable reloadTask = new Runnable() {
            @Override
            public void run() {
                count++;
                if(count < 5){
                    webView.postDelayed(reloadTask, 500);
                }
            }
        };

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.e("WebViewActivity", "url:%s", url);
            handleUrl(view, url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Taken on each page start so isTrustedPage checks the page now loading, not the first
            // one; a null url leaves pageHost null, which makes isTrustedPage false.
            pageHost = url == null ? null : Uri.parse(url).getHost();
            errorView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            Logger.e("WebViewActivity", "onPageStarted => url:%s", url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Walks the meta tags from last to first and, for each og:image tag, passes the page's
            // description meta content and the image URL to window.local_obj.showSource.
            view.loadUrl("javascript:" +
                    "for(var idx=document.getElementsByTagName('meta').length-1;idx >= 0;idx--)" +
                    "{" +
                    "var ele = document.getElementsByTagName('meta')[idx];" +
                    "if(ele.getAttribute('property') == 'og:image')" +
                    "{" +
                    "window.local_obj.showSource(document.getElementsByName(\"description\")[0].attributes[\"content\"].value, ele.attributes[\"content\"].value);" +
                    "}" +
                    "}");
            super.onPageFinished(view, url);
            loadingView.setVisibility(View.GONE);
            count = 0;
            webView.postDelayed(reloadTask, 500);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            loadingView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Decided by the fragment's initial url argument, not the failing page: if it contains
            // "karaoke.example" the load is cancelled outright; otherwise UriHandler shows a
            // dialog and is given the handler.
            String url = getArguments().getString("url");
            if (url != null && url.contains("karaoke.example"))
                handler.cancel();
            else
                UriHandler.showSslErrorDialog(getActivity(), handler);

        }
    };

    private void setupViews(View view) {
        view.findViewById(R.id.close).setOnClickListener(this);
        webView = (WebView) view.findViewById(R.id.webView);

        // If handleUrl reports the URL as fully handled (null, the karaoke scheme, or non-http),
        // the dialog is dismissed and the WebView is never configured. For http and https,
        // handleUrl returns false after itself calling loadUrl with the bare URL.
        String url = getArguments().getString("url");
        if(handleUrl(webView, url)){
            dismissAllowingStateLoss();
            return;
        }
        trustedHost = Uri.parse(url).getHost();
        loadingView = view.findViewById(R.id.loading);
        errorView = view.findViewById(R.id.box_err);

        JsBridge jsBridge = new JsBridge();

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUserAgentString(settings.getUserAgentString() + " KaraokeApp/" + AppData.getInstance().getVersionInfo().getVersionName());
        webView.addJavascriptInterface(jsBridge, "invoke");
        webView.setWebViewClient(webViewClient);
        // The token is appended first, then ver, both through UrlUtils.appendQuery.
        String realUrl = appendVersion(appendToken(url));
        webView.loadUrl(realUrl);
    }

    public String appendToken(String url) {
        return UrlUtils.appendQuery(url, "token", AppData.getInstance().tokenInfo.token);
    }

    public static WebViewFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }


    public String appendVersion(String url) {
        return UrlUtils.appendQuery(url, "ver", "2241305");
    }

    /**
     * True only when both hosts match ignoring case, e.g. trustedHost "Shop.example" and pageHost
     * "shop.example"; a null trustedHost or pageHost gives false.
     */
    private boolean isTrustedPage() {
        String host = trustedHost;
        return host != null && host.equalsIgnoreCase(pageHost);
    }

    /**
     * Exposed to page JavaScript as "invoke"; the plugin methods return silently unless
     * isTrustedPage holds at the moment of the call.
     */
    public class JsBridge{
        @JavascriptInterface
        public void pluginMsg(String json) {

        }

        @JavascriptInterface
        public void pluginMsg() { }

        @JavascriptInterface
        public void startPlugin(int plid, String name, String url) {
            if (!isTrustedPage()) {
                return;
            }
            PluginInfo pluginInfo = new PluginInfo();
            pluginInfo.id = plid;
            pluginInfo.name = name;
            pluginInfo.url = url;
            // Event 31 carries the PluginInfo serialized by GsonTools, stamped with the current
            // wall-clock time; stopPlugin sends event 32 with the id under "id".
            KtvManager2.getInstance().sendEvent(31, System.currentTimeMillis(), GsonTools.toJson(pluginInfo));
        }

        @JavascriptInterface
        public void stopPlugin(int plid) {
            if (!isTrustedPage()) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("id", plid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            KtvManager2.getInstance().sendEvent(32, System.currentTimeMillis(), jsonObject.toString());
        }
    }


    private boolean handleUrl(WebView view, String url) {

        if (url == null)
            return true;

        if (url.toLowerCase().indexOf("karaoke://karaoke.example/") == 0) {
            Uri uri = Uri.parse(url);
            openUri(uri);
            return true;
        }

        if(url.startsWith("http")){
            //下载地址
            if(url.endsWith(".apk") || url.contains(".apk&")){
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }else {
                view.loadUrl(url);
            }
            return false;
        }else {
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return true;
    }

    public void openUri(Uri uri) {
        UriHandler.openUri(uri, getActivity());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close) {
            dismissAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_web_view, null);
        setupViews(v);
        return v;
    }

    /**
     * The WebView is hidden at once but destroyed only after the system zoom-controls timeout,
     * posted on the WebView itself; any exception from destroy is ignored.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            webView.getSettings().setBuiltInZoomControls(true);
            webView.setVisibility(View.GONE);
            final long timeout = ViewConfiguration.getZoomControlsTimeout();
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try{
                        webView.destroy();
                    }catch (Exception ignored){

                    }
                }
            }, timeout);
        }
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected int getWindowAnimations() {
        return R.style.CenterInOutAnimation;
    }

    protected boolean isFullScreen() {
        return false;
    }

    public interface OnDismissCallback {
        void onDismiss(DialogInterface dialog);
    }
}
