/*
 * Hosts an in-app browser whose start URL, title and optional JavaScript bridge arrive in the
 * launching intent. Navigation passes through filterUrl: app-scheme links go to WebUtils, http
 * links load in place (or open externally for .apk) and other schemes go to external apps. Before
 * loading, the page URL gets token and ver parameters, and a separate share URL is built with
 * sensitive parameters removed and share_uid added. After each page finishes, injected script
 * reports the page description and og:image to InJavaScriptLocalObj for sharing, and a repeating
 * check decides whether the parent layout may rebound. Orientation, full-screen and title
 * visibility are kept in fields and reapplied in onResume.
 */
package com.obtalin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.component.ReboundVerticalLayout;
import com.obtalin.controller.LoginController;
import com.obtalin.fragments.ShareDialogFragment;
import com.obtalin.fragments.WebActionDialogFragment;
import com.obtalin.songlyric.StringUtil;
import com.obtalin.util.HttpUtil;
import com.obtalin.util.Util;
import com.utils.LogUtils;
import com.utils.WebUtils;

import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {
	private WebView webView_;
	private View boxErr, loadingView_;
	private ImageView action_menu;
	private TextView mTitleView;
	private String mUrl = "";
	private String mShareUrl = "";
	/**
	 * backType starts as BACK_WEBVIEW; mOrientation is one of AUTO, LANDSCAPE or PORTRAIT below.
	 */
	private int backType = BACK_WEBVIEW, mOrientation = AUTO;
	private View action_close;
	private boolean mIsFullScreen, mIsTitleShow = true;
	private ShareDialogFragment mShareDialogFragment;
	public static final int REQUEST_RECHARGE = 0;

	/**
	 * Orientation modes for setOrientation and onConfigurationChanged; AUTO leaves the requested
	 * orientation unchanged.
	 */
	private static final int AUTO = 0, LANDSCAPE = 1, PORTRAIT = 2;
	public static final int BACK_ACTIVITY = 1, BACK_WEBVIEW = 2;

	public void setLayoutReboundEnabled(boolean enabled) {
		ReboundVerticalLayout layout = (ReboundVerticalLayout) webView_.getParent();
		if (null != layout) {
			layout.setReboundEnabled(enabled);
		}
	}

	/**
	 * Returns true when the URL was handed off (app scheme or external app) and the web view
	 * should not show it, false for http(s) URLs the page should show.
	 */
	private boolean filterUrl(WebView view, String url) {
		boolean consumed = true;
		// The case-insensitive prefix check sends app deep links to WebUtils instead of loading
		// them.
		if (url.toLowerCase().indexOf("obtalin://obtalin.com/") == 0)
			processUriFromWeb(Uri.parse(url));
		else {
			if (url.startsWith("http")) {
				// Package downloads go to an external viewer rather than being rendered in the web
				// view.
				if (url.endsWith(".apk")) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} else {
					view.loadUrl(url);
				}
				consumed = false;
			} else {
				// 外部app
				try {
					// Any non-http scheme (for example tel: or market:) goes to an external app; a
					// failure, such as no app able to handle it, is only printed.
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return consumed;
	}

	/**
	 * Page client that drives the loading and error views, the close button and the rebound check.
	 */
	private WebViewClient webViewClient_ = new WebViewClient() {
		private int checkCount = 0;
		// Re-checks scrollability up to 5 times, 500 ms apart, so rebound is updated as late
		// content changes the page height.
		Runnable checkRunnable = new Runnable() {

			@Override
			public void run() {
				setLayoutReboundEnabled(isWebViewCanScroll());
				checkCount++;
				if (checkCount < 5) {
					webView_.postDelayed(checkRunnable, 500);
				}
			}
		};

		// Always returns true so the WebView never loads on its own; filterUrl decides, and calls
		// loadUrl itself for http URLs.
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogUtils.d("WebViewActivity", "url:%s", url);
			filterUrl(view, url);
			return true;
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// Each new load hides any earlier error panel and shows the spinner; checkCanBack then
			// starts polling history.
			boxErr.setVisibility(View.GONE);
			loadingView_.setVisibility(View.VISIBLE);
			LogUtils.d("WebViewActivity", "onPageStarted => url:%s", url);

			checkCanBack();
		}

		public void onPageFinished(WebView view, String url) {
			// Injected script walks the meta tags from last to first and, for each og:image tag,
			// passes the page's "description" meta content and the image URL to
			// local_obj.showSource, which fills the share fields.
			view.loadUrl("javascript:for(var idx=document.getElementsByTagName('meta').length-1;idx >= 0;idx--){var ele = document.getElementsByTagName('meta')[idx];if(ele.getAttribute('property') == 'og:image'){window.local_obj.showSource(document.getElementsByName(\"description\")[0].attributes[\"content\"].value, ele.attributes[\"content\"].value);}}");
			super.onPageFinished(view, url);

			loadingView_.setVisibility(View.GONE);
			if (!Util.isEmptyStr(view.getTitle())) {
				mTitleView.setText(view.getTitle());
			}

			if (null != action_menu)
				action_menu.setVisibility(View.VISIBLE);

			// Resetting the counter restarts the 5-check cycle for every finished page.
			checkCount = 0;
			webView_.postDelayed(checkRunnable, 500);
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			loadingView_.setVisibility(View.GONE);
			boxErr.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Shows the close button only when there is history to go back to, and keeps polling each
	 * second while the loading view is still shown.
	 */
	private Runnable checkCanBackRunnable = new Runnable() {
		@Override
		public void run() {
			action_close.setVisibility(webView_.canGoBack() ? View.VISIBLE : View.INVISIBLE);
			if (WebViewActivity.this.loadingView_.getVisibility() != View.GONE) {
				WebViewActivity.this.action_close.postDelayed(this, 1000);
			}
		}
	};

	public void checkCanBack() {
		action_close.postDelayed(checkCanBackRunnable, 200);
	}

	public void processUriFromWeb(Uri uri) {
		WebUtils.processUriFromWeb(uri, this);
	}

	public class WebInvoke {
		private Context context_;

		public WebInvoke(Context context) {
			context_ = context;
		}

		@JavascriptInterface
		public void toast(String text) {
			Toast.makeText(context_, text, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		// Runs after the base class's creation step.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		onSetContentView(savedInstanceState);
		onAfterSetContentView(savedInstanceState);
	}

	/**
	 * Subclasses can supply another layout here, as long as it holds the view ids looked up in
	 * onAfterSetContentView.
	 */
	protected void onSetContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_web_view);
	}

	protected void onAfterSetContentView(Bundle savedInstanceState) {
		action_menu = findImageViewById(R.id.action_menu);
		mTitleView = findTextViewById(R.id.action_title);
		loadingView_ = findViewById(R.id.loading);
		boxErr = findViewById(R.id.box_err);

		Intent intent = getIntent();
		mUrl = intent.getStringExtra("ACTION_WEBVIEW_URL");
		mShareUrl = mUrl;
		webView_ = (WebView) findViewById(R.id.webView);

		// A start URL that filterUrl hands off (app scheme or non-http) leaves nothing to show, so
		// the screen closes at once.
		if (filterUrl(webView_, mUrl)) {
			finish();
			return;
		} else {
			// An explicit share_url query parameter, URL-decoded, becomes the share link;
			// otherwise the page URL is used with token, os and uuid removed. Either way share_uid
			// with the current uid is appended afterwards.
			if (mUrl.indexOf("share_url=") >= 0) {
				Uri uri = Uri.parse(mUrl);
				String share_url = uri.getQueryParameter("share_url");
				if (!Util.isEmptyStr(share_url)) {
					mShareUrl = StringUtil.URLDecoder(share_url);
				}
			} else {
				mShareUrl = HttpUtil.filterUrlParam(mShareUrl, "token");
				mShareUrl = HttpUtil.filterUrlParam(mShareUrl, "os");
				mShareUrl = HttpUtil.filterUrlParam(mShareUrl, "uuid");
			}
			// 分享url添加uid
			mShareUrl = HttpUtil.addUrlParam(mShareUrl, "share_uid", "" + AppData.getInstance().tokenInfo.uid);

			String title = intent.getStringExtra("ACTION_WEBVIEW_TITLE");
			mTitleView.setText(title);

			action_close = findViewById(R.id.action_close);
			action_close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			action_menu.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The action menu builds its dialog from the current share URL, so the link it
					// offers depends on the URL chosen at launch.
					WebActionDialogFragment dialog = WebActionDialogFragment.newInstance(mShareUrl);
					dialog.setListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.btn_share_friend:
								try {
									// Guest users are stopped here; the share payload carries the
									// page title plus the description and image reported by the
									// injected script.
									if (LoginController.getInstance().checkGuestLogin(true)) {
										break;
									}
									JSONObject json = new JSONObject();
									json.put("shareTitle", webView_.getTitle());
									json.put("shareContent", description);
									json.put("shareImageUrl", imgUrl);
									json.put("shareUrl", mShareUrl);
									json.put("shareSinger", null);
									Intent intent = new Intent(WebViewActivity.this, ContactActivity.class);
									intent.putExtra("content", json.toString());
									startActivity(intent);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								break;
							case R.id.btn_refresh:
								webView_.reload();
								WebViewActivity.this.checkCanBack();
								break;
							}
						}
					});
					// commitAllowingStateLoss lets the dialog be added even after state has been
					// saved.
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.add(dialog, "webActionDialog");
					ft.commitAllowingStateLoss();
				}
			});

			// A caller may supply its own WebInvoke in the bundle extra; otherwise a default one
			// that only shows toasts is used.
			WebInvoke webInvoke = null;
			Bundle bundle = intent.getBundleExtra("ACTION_WEBVIEW_BUNDLE");
			if (bundle != null) {
				webInvoke = (WebInvoke) bundle.get("ACTION_WEBVIEW_BUNDLE_JSOBJECT");
			}
			if (webInvoke == null) {
				webInvoke = new WebInvoke(this);
			}

			// Over-scroll glow is turned off; the surrounding rebound layout handles over-scroll
			// instead.
			webView_.setOverScrollMode(View.OVER_SCROLL_NEVER);
			WebSettings webSettings = webView_.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);

			// Wide viewport together with overview mode scales the page to fit the screen width.
			webSettings.setUseWideViewPort(true);

			// 缩放至屏幕的大小
			webSettings.setLoadWithOverviewMode(true);

			// Appends the app version name to the default user agent so pages can detect they run
			// inside the app.
			String ua = webSettings.getUserAgentString();
			ua += " ObtaLin/" + AppData.getInstance().getVersionInfo().getVersionName();
			webSettings.setUserAgentString(ua);

			webView_.addJavascriptInterface(webInvoke, "invoke");
			webView_.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
			webView_.setWebViewClient(webViewClient_);

			// Only the loaded URL carries the token and ver parameters; mShareUrl never gets them.
			String url = addAuthParams(mUrl);
			url = addVersionParams(url);
			webView_.loadUrl(url);
		}
	}

	public String addAuthParams(String base_url) {
		base_url = HttpUtil.addUrlParam(base_url, "token", AppData.getInstance().tokenInfo.token);
		return base_url;
	}

	public String addVersionParams(String base_url) {
		base_url = HttpUtil.addUrlParam(base_url, "ver", "" + AppData.getInstance().getVersionInfo().getVersionCode());
		return base_url;
	}

	/**
	 * Reapplies the saved display state each time the screen comes to the front.
	 */
	@Override
	protected void onResume() {
		setOrientation(mOrientation);
		setIsFullScreen(mIsFullScreen);
		setIsTitleShow(mIsTitleShow);
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// In LANDSCAPE mode a reported portrait change is rewritten as landscape, and in PORTRAIT
		// mode an undefined orientation becomes portrait, before the base class sees the
		// configuration.
		switch (mOrientation) {
		case LANDSCAPE:
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
				newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
			break;
		case PORTRAIT:
			if (newConfig.orientation == Configuration.ORIENTATION_UNDEFINED)
				newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
			break;
		case AUTO:
		default:
			break;
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Requests a new orientation only when it differs from the current request; AUTO leaves the
	 * request unchanged, and the mode is stored either way.
	 */
	public void setOrientation(int orientation) {
		switch (orientation) {
		case LANDSCAPE:
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case PORTRAIT:
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case AUTO:
		default:
			break;
		}
		mOrientation = orientation;
	}

	public void setIsTitleShow(boolean flag) {
		mIsTitleShow = flag;
		if (mIsTitleShow)
			mTitleView.setVisibility(View.VISIBLE);
		else
			mTitleView.setVisibility(View.GONE);
	}

	/**
	 * Adds or clears the window's full-screen flag and remembers the choice for onResume.
	 */
	public void setIsFullScreen(boolean isFullScreen) {
		if (isFullScreen)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mIsFullScreen = isFullScreen;
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onActivityDestroy() {
		super.onActivityDestroy();

		// The web view is hidden now and destroyed only after the zoom-controls timeout, giving
		// its zoom controls time to go away first.
		if (webView_ != null) {
			WebSettings webSettings = webView_.getSettings();
			webSettings.setBuiltInZoomControls(true);
			webView_.setVisibility(View.GONE);

			long timeout = ViewConfiguration.getZoomControlsTimeout();
			webView_.postDelayed(new Runnable() {
				@Override
				public void run() {
					webView_.destroy();
				}
			}, timeout);
		}

		if (mShareDialogFragment != null) {
			mShareDialogFragment.dismissAllowingStateLoss();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings)
			return true;
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Steps back through page history while any exists; at the first page it closes the screen
	 * with RESULT_OK.
	 */
	@Override
	public void goBack() {
		if (webView_.canGoBack()) {
			webView_.goBack();
			checkCanBack();
		} else {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	/**
	 * The hardware back key always goes through goBack and is consumed.
	 */
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Filled from page script via InJavaScriptLocalObj and read when sharing to a friend.
	 */
	private String description = "";
	private String imgUrl = "";

	/**
	 * Exposed as "local_obj"; showSource is called from the script injected in onPageFinished and
	 * may run off the UI thread.
	 */
	final class InJavaScriptLocalObj {
		@JavascriptInterface
		public void showSource(String description, String url) {
			WebViewActivity.this.description = description;
			WebViewActivity.this.imgUrl = url;
		}
	}

	public boolean canScrollVertically(View view, int direction) {
		return ViewCompat.canScrollVertically(view, direction);
	}

	public boolean isCanScrollUp() {
		boolean ret = false;
		WebView child = webView_;
		// True when the view reports it can scroll up or is already scrolled down from the top.
		ret = canScrollVertically(child, -1) || child.getScrollY() > 0;
		return ret;
	}

	public boolean isCanScrollDown() {
		boolean ret = false;
		WebView child = webView_;
		// Compares scaled content height with the visible bottom edge: content 1000 at scale 2 is
		// 2000, and height 800 plus scrollY 1200 is also 2000, so the page is at its bottom.
		ret = canScrollVertically(child, 1) || (child.getContentHeight() * child.getScale()) != (child.getHeight() + child.getScrollY());
		return ret;
	}

	/**
	 * Drives setLayoutReboundEnabled in the page client's repeated check.
	 */
	public boolean isWebViewCanScroll() {
		return isCanScrollUp() || isCanScrollDown();
	}
}
