/*
 * Hosts a WebView page inside a fragment, with a nav bar, a progress bar and an optional back
 * button. Setters store the URL, title, nav options and a JavaScript bridge before onCreateView
 * runs; onCreateView configures the WebView from them and starts the load. The inner WebViewClient
 * sends custom-scheme links to an external app and sms: links to the system. It also starts a
 * 15-second timeout per page and forwards page events to the optional WebFragmentCallback. A page
 * that neither finishes nor is cancelled in time is replaced by a NetworkFragment in the container
 * set via setContainerId.
 */
package cn.m4399.operate.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.Method;

import cn.m4399.operate.config.ApiUrls;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.ui.widget.CommonNavView;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import cn.m4399.recharge.utils.common.AppUtil;
import cn.m4399.recharge.utils.common.Convert;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.operate.util.DownloadHelper;

import org.apache.http.util.EncodingUtils;

public class CustomWebFragment extends Fragment implements OnClickListener {

	/**
	 * Read only in onCreateView, so enableBackButton must be called before the view is created for
	 * the back button to be wired.
	 */
	private boolean backButtonEnabled = false;
	private WebView webView = null;
	private CommonNavView navView;

	private String title;
	/**
	 * When url is null, onCreateView falls back to POSTing postData to postUrl, and only when both
	 * are set.
	 */
	private String url = null;
	private String postUrl = null;
	private String rightButtonText;

	private WebFragmentCallback customWebClient = null;
	private String jsInterfaceName = null;
	private Object jsInterface = null;
	private String postData = null;

	private String appCachePath = null;
	private View backButtonView = null;
	private SmoothProgressBar progressBar;

	private boolean navRightHidden = false;
	/**
	 * Container the timeout error page replaces this fragment in; zero or negative disables that
	 * replacement.
	 */
	private int mContainerId;
	/**
	 * Static, so it is shared by all instances: true from the end of onCreateView until
	 * onDestroyView or onDestroy.
	 */
	private static boolean running = false;
	private final int TIMEOUT_ERROR = 9527;
	/**
	 * Runs on the thread that created the fragment, so the fragment transaction happens there.
	 * Returning false also lets the Handler's own handleMessage run, which has no override here.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case TIMEOUT_ERROR:
				// The timeout can fire after the fragment is detached or before a container is
				// set; both cases are dropped.
				if (getActivity() == null || mContainerId <= 0) {
					break;
				}

				goNetWorkErrorFragment(2);
				break;
			default:
				break;
			}
			return false;
		}

	});
	/**
	 * Posted from onPageStarted and removed by cancelTimeout; sends a message rather than acting
	 * directly so the detach checks run in handleMessage.
	 */
	private Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			mHandler.obtainMessage(TIMEOUT_ERROR).sendToTarget();
		}
	};
	/**
	 * Swaps this fragment for an error page that keeps a reference back to it as fallback.
	 * commitAllowingStateLoss avoids the exception a plain commit throws after the activity state
	 * is saved.
	 */
	private void goNetWorkErrorFragment(int type) {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		NetworkFragment error=new NetworkFragment();
		error.setFallbackFragment(this);
		Bundle bundle = new Bundle();
		bundle.putInt("error_type", type);
		bundle.putString("nav_title",ResourceUtils.getString("m4399_ope_back"));
		bundle.putString("nav_right",ResourceUtils.getString("m4399_ope_usercenter_back_to_game"));
		bundle.putInt("container_id", mContainerId);
		error.setArguments(bundle);
		ft.replace(mContainerId, error);
		ft.commitAllowingStateLoss();
	}

	public static boolean isRunning() {
		return running;
	}

	public CustomWebFragment() {

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (this.webView != null) {
			this.webView.stopLoading();
			this.webView.destroy();
		}
		hideProgressBar();
		running = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the window is hardware accelerated before any views are
		// created.
		getActivity().getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		super.onCreate(savedInstanceState);
	}

	private void loadPage(String url) {
		this.webView.loadUrl(url);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mRootView = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_fragment_webview"), container, false);

		progressBar = (SmoothProgressBar) mRootView.findViewById(ResourceUtils.getId("smooth_progressbar"));
		this.webView = (WebView) mRootView.findViewById(ResourceUtils.getId("webview_browser"));
		if (this.backButtonEnabled) {
			this.backButtonView = mRootView.findViewById(ResourceUtils.getId("webview_back_btn"));
			this.backButtonView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					backButtonView.clearAnimation();
					backButtonView.setVisibility(View.GONE);
					webView.goBack();
					if (!webView.canGoBack()) {
						hideBackButton();
					}
				}
			});
		}
		// Simulate a held shift key; falls back to dispatching a key event
		try {
			// Up to ECLAIR the method takes a boolean, passed false here; later versions use the
			// no-argument form. Any reflection failure drops to the catch, which sends a raw
			// left-shift key-down instead.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR) {
				Method method = WebView.class.getMethod("emulateShiftHeld", new Class[] { Boolean.TYPE });
				method.invoke(this.webView, new Object[] { Boolean.valueOf(false) });
			} else {
				Method method = WebView.class.getMethod("emulateShiftHeld", new Class[0]);
				method.invoke(this.webView, new Object[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			KeyEvent shiftPressEvent = new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
			shiftPressEvent.dispatch(this.webView, this.webView.getKeyDispatcherState(), this.webView);
		}

		WebSettings webSettings = this.webView.getSettings();

		String ua = webSettings.getUserAgentString();
		// Appends a fixed SDK marker to the default agent string; debug builds add a
		// test-environment marker after it.
		String sdkFlag = " 4399android";
		webSettings.setUserAgentString(ua + sdkFlag);
		if (ApiUrls.debugMode){
			webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + "Environment:Test");
		}
		webSettings.setJavaScriptEnabled(true);
		this.webView.addJavascriptInterface(this.jsInterface, this.jsInterfaceName);
		webSettings.setSupportZoom(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);

		getActivity().getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		// App cache and file access are turned on only when a cache path was supplied.
		if (this.appCachePath != null) {
			webSettings.setAppCachePath(this.appCachePath);
			webSettings.setAllowFileAccess(true);
			webSettings.setAppCacheEnabled(true);
		}
		// Above KITKAT_WATCH, the compatibility mode lets an HTTPS page load some HTTP content
		// instead of blocking all of it.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		this.webView.setWebViewClient(this.webViewClient);
		this.webView.setDownloadListener(this.downloadListener);
		this.webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				Logger.log(title);

				// When the title equals this fixed string, the user gets an error toast, and the
				// view steps back in history or closes the whole activity if there is no history.
				if ("找不到网页".equals(title)) {
					Toast.makeText(getActivity(), ResourceUtils.findString("m4399_ope_error_known"), Toast.LENGTH_LONG).show();
					if (CustomWebFragment.this.webView.canGoBack()) {
						CustomWebFragment.this.webView.stopLoading();
						CustomWebFragment.this.webView.goBack();
					} else {
						getActivity().finish();
					}
				}
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// WebView reports progress as 0 to 100, which is fed straight to the bar.
				progressBar.setProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}
		});
		if (this.url != null) {
			loadPage(this.url);
		} else if ((this.postUrl != null) && (this.postData != null)) {
			// The POST body is the postData string converted to bytes with the charset name given
			// here.
			this.webView.postUrl(this.postUrl, EncodingUtils.getBytes(this.postData, "base64"));
			this.webView.reload();
		}
		if (this.jsInterfaceName != null) {
			this.webView.addJavascriptInterface(this.jsInterface, this.jsInterfaceName);
		}

		navView = (CommonNavView) mRootView.findViewById(ResourceUtils.getId("webview_nav"));

		navView.setLeftText(this.title);

		if (this.navRightHidden) {
			navView.showLogoMode();
		}
		
		// Null or empty text falls back to the default resource string.
		navView.setRightButton(TextUtils.isEmpty(rightButtonText) ? ResourceUtils.getString("m4399_ope_usercenter_back_to_game") : rightButtonText);
		navView.setINavListener(new CommonNavView.NavListener() {

			@Override
			public void onLeftClick() {
				// Left click only notifies the callback; the right click also finishes the hosting
				// activity, even when no callback is set.
				if (CustomWebFragment.this.customWebClient != null) {
					CustomWebFragment.this.customWebClient.onCloseWebView(CustomWebFragment.this);
				}
			}

			@Override
			public void onRightClick() {
				if (CustomWebFragment.this.customWebClient != null) {
					CustomWebFragment.this.customWebClient.onCloseWebView(CustomWebFragment.this);
				}
				getActivity().finish();

			}

		});

		running = true;
		// The back button is hidden on pages whose URL starts with ApiUrls.showVideoUrl, even when
		// history exists.
		if (this.webView.canGoBack() && !isStartUrl(this.url)) {
			showBackButton();
		} else {
			hideBackButton();
		}
		this.webView.setVisibility(View.VISIBLE);
		return mRootView;
	}

	public void enableBackButton() {
		this.backButtonEnabled = true;
	}

	private void showBackButton() {
		if (backButtonEnabled && this.backButtonView != null) {
			this.backButtonView.setVisibility(View.VISIBLE);
			this.backButtonView.startAnimation(createBackButtonAnimation());
		}
	}

	public void hideBackButton() {
		if (backButtonEnabled && this.backButtonView != null) {
			this.backButtonView.clearAnimation();
			this.backButtonView.setVisibility(View.GONE);
		}
	}

	/**
	 * Example: the button stays fully opaque for 1500 ms, then fades to half opacity over the next
	 * 1000 ms. fillAfter keeps it at 0.5 afterwards.
	 */
	private Animation createBackButtonAnimation() {
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0.5F);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setDuration(1000L);
		alphaAnimation.setStartOffset(1500L);
		return alphaAnimation;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Unlike setUrl, this loads at once if the view exists; otherwise the URL waits for
	 * onCreateView.
	 */
	public void loadUrl(String url) {
		this.url = url;
		if (this.webView != null) {
			loadPage(url);
		}
	}

	/**
	 * Updates the nav bar live once it exists; before that the title is applied in onCreateView.
	 */
	public void setTitle(String title) {
		this.title = title;
		if (navView != null) {
			navView.setLeftText(title);
		}
	}

	public void setNavRightHidden(boolean hidden) {
		this.navRightHidden = hidden;
	}

	public void setRightButton(String rightButtonText) {
		this.rightButtonText = rightButtonText;
	}

	public void setCustomWebClient(WebFragmentCallback webViewClient) {
		this.customWebClient = webViewClient;
	}

	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true tells WebView the URL was handled here and must not be loaded. Only
			// the final branch can return anything else.
			boolean ret = true;
			if (url.startsWith("m4399://")) {
				openInGameCenter(view, url);
			} else if (url != null && url.startsWith("sms:")) { // 处理短信
				if (isSmsSupported()) {
					getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} else {
					showNoSmsTip();
				}
			} else {
				if (CustomWebFragment.this.customWebClient != null) {
					ret = CustomWebFragment.this.customWebClient.shouldOverrideUrlLoading(CustomWebFragment.this, view, url);
				} else {
					ret = super.shouldOverrideUrlLoading(view, url);
				}
			}
			return ret;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			view.getSettings().getUserAgentString();
			// Recomputed on each page start because history grows as the user navigates.
			if (CustomWebFragment.this.webView.canGoBack() && !isStartUrl(url)) {
				showBackButton();
			} else {
				hideBackButton();
			}
			
			if (url.startsWith("m4399://")) { // 排除m4399://协议头
				openInGameCenter(view, url);
			} else {
				// Offline: step back, or ask the callback to close. Online: each page start
				// schedules its own 15 s timeout, all of which cancelTimeout clears together.
				if (getActivity() != null && !AppUtil.isNetworkAvailable(getActivity())) {
					// 没有网
					Toast.makeText(getActivity(), ResourceUtils.findString("m4399_ope_error_known"), Toast.LENGTH_LONG).show();
					if (CustomWebFragment.this.webView.canGoBack()) {
						CustomWebFragment.this.webView.goBack();
					} else if (CustomWebFragment.this.customWebClient != null) {
						CustomWebFragment.this.customWebClient.onCloseWebView(CustomWebFragment.this);
					}

				} else {
					// 有网
					mHandler.postDelayed(timeoutTask , 15000L);
				}

				// 拦截短信跳转，退出短信编辑页面
				if (url.startsWith("sms:")) {
					// After handing the link to the SMS app, goBack leaves the sms: entry so the
					// WebView does not stay on it.
					if (isSmsSupported()) {
						getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						view.goBack();
					} else {
						showNoSmsTip();
					}
				}
				// The callback is not told about custom-scheme page starts, since those are handed
				// off above.
				if (CustomWebFragment.this.customWebClient != null) {
					CustomWebFragment.this.customWebClient.onPageStarted(CustomWebFragment.this, view, url, favicon);
				}
			}

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.log("onPageFinishedURL=" + url);
			view.requestFocus();
			hideProgressBar();
			if (CustomWebFragment.this.customWebClient != null) {
				CustomWebFragment.this.customWebClient.onPageFinished(CustomWebFragment.this, view, url);
			}
			// Runs after the callback so that any timeout it may schedule is also cleared.
			cancelTimeout();
		}



		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			if (CustomWebFragment.this.customWebClient != null) {
				CustomWebFragment.this.customWebClient.onLoadResource(CustomWebFragment.this, view, url);
			}
			// 处理游戏库打开baseurl
			if (url.startsWith("m4399://")) { // 排除m4399://协议头
				openInGameCenter(view, url);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (CustomWebFragment.this.customWebClient != null) {
				CustomWebFragment.this.customWebClient.onReceivedError(CustomWebFragment.this, view, errorCode, description, failingUrl);
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError e) {
			if (CustomWebFragment.this.customWebClient != null) {
				CustomWebFragment.this.customWebClient.onReceivedSslError(CustomWebFragment.this, view, handler, e);
			}
		}

		private void openInGameCenter(WebView view, String url) {

			if (isGameCenterInstalled()) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url + "&from=SDK"));
				startActivity(intent);
				view.stopLoading();
			} else {
				if (view.canGoBack()) { // 返回
					view.goBack();
				}

				Toast.makeText(getActivity(), ResourceUtils.getString("m4399_ope_download_gamecenter_tips"), Toast.LENGTH_LONG).show();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SdkContext.getInstance().getStoreUrl())); // 打开下载链接
				startActivity(intent);
			}
			hideProgressBar();
		}

		private boolean isGameCenterInstalled() {
			PackageInfo packageInfo = null;

			try {
				// getPackageInfo throws NameNotFoundException when the package is absent, which is
				// mapped to false.
				packageInfo = getActivity().getPackageManager().getPackageInfo("com.m4399.gamecenter", 0);
			} catch (PackageManager.NameNotFoundException e) {
				packageInfo = null;
			}

			return packageInfo != null;
		}
	};
	private DownloadListener downloadListener = new DownloadListener() {

		@SuppressLint("NewApi")
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			Logger.log("onDownloadStart:URL=" + url);
			// Only the URL is passed on; user agent, MIME type and length are ignored.
			DownloadHelper.download(getActivity(), url);
		}
	};

	private void cancelTimeout() {
		mHandler.removeCallbacks(timeoutTask);
		// Passing null clears every pending callback and message on this handler, including a
		// TIMEOUT_ERROR already queued.
		mHandler.removeCallbacksAndMessages(null);
	}

	private void hideProgressBar() {
		// progressBar is assigned in onCreateView; this assumes the view has been created.
		progressBar.setVisibility(View.GONE);
	}

	private boolean isStartUrl(String url) {
		// Null or empty URLs never count as the start page.
		return !TextUtils.isEmpty(url) && url.startsWith(ApiUrls.showVideoUrl);
	}

	@Override
	public void onClick(View v) {
		// Ids are resolved at runtime through ResourceUtils, so a switch on constants is not
		// possible.
		int vID = v.getId();

		if (vID == ResourceUtils.getId("webview_go_back")) {
			if (this.webView.canGoBack()) {
				this.webView.goBack();
			}
		} else if (vID == ResourceUtils.getId("webview_go_forward")) {
			if (this.webView.canGoForward()) {
				this.webView.goForward();
			}
		} else if (vID == ResourceUtils.getId("webview_close")) {
			if (this.customWebClient != null) {
				this.customWebClient.onCloseWebView(this);
			}
		}
	}

	@Override
	public void onDestroy() {

		// createInstance must come before getInstance, which otherwise throws. Session cookies and
		// then all other cookies are cleared when the fragment is destroyed.
		CookieSyncManager.createInstance(getActivity());
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().removeSessionCookie();
		CookieManager.getInstance().removeAllCookie();
		running = false;
		hideBackButton();
		cancelTimeout();
		super.onDestroy();
	}

	/**
	 * Steps back through WebView history; on the first page it asks the callback to close. With no
	 * callback set, nothing happens.
	 */
	public void goBackOrClose() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else if (customWebClient != null) {
			customWebClient.onCloseWebView(this);
		}
	}

	/**
	 * Before the view exists, only the latest name and object are kept; onCreateView attaches
	 * them.
	 */
	@SuppressLint("JavascriptInterface")
	public void addJavascriptInterface(Object jsInterface, String name) {
		if (webView != null) {
			webView.addJavascriptInterface(jsInterface, name);
		} else {
			this.jsInterfaceName = name;
			this.jsInterface = jsInterface;
		}
	}

	private boolean isSmsSupported() {
		// Any non-empty SIM operator string counts as SMS capability; an empty or missing one
		// means no SIM.
		final String mcc = AppUtil.getSimOperator(getActivity());
		if (Convert.isEmpty(mcc)) {
			return false;
		}
		return true;
	}

	private void showNoSmsTip() {
		Toast.makeText(getActivity(), ResourceUtils.getString("m4399_ope_have_no_sms"), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Must be set for the timeout error page to appear; the default 0 suppresses it.
	 */
	public void setContainerId(int mContainerId) {
		this.mContainerId = mContainerId;
	}

}
