/*
 * Logs a user in by one of two routes and reports the result through LoginHelper. When
 * configuration is present and isGameBoxInstalled is true, the activity goes translucent and
 * starts an external OAUTH activity for a result. That result's refresh token is then exchanged by
 * ssoLogin at oauthRefreshUrl. Otherwise it loads the login_url extra in a CustomWebFragment with
 * a LoginUrlHandler script bridge. Reaching oauthCallbackUrl hides the window, passes the page
 * body to the bridge and finishes. A load failure of the login URL retries once with backup_url.
 * The SSO outcomes and a closed web view go through finishLogin.
 */
package cn.m4399.operate.ui.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.config.ApiUrls;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.control.accountcenter.LoginHelper;
import cn.m4399.operate.control.accountcenter.LoginListener;
import cn.m4399.operate.control.accountcenter.LoginUrlHandler;
import cn.m4399.operate.user.GameInfo;
import cn.m4399.operate.user.UserInfo;
import cn.m4399.operate.util.ActivityGuard;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.WebFragmentCallback;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Convert;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity {
    private String loginUrl;
    private String backupUrl;
    private CustomWebFragment customWebFragment;
    /**
     * Created fresh in each ssoLogin call, shown in the request's onStart and dismissed in
     * onFinish.
     */
    private FtnnProgressDialog progressDialog;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When ActivityGuard reports configuration missing, orientation comes from the
        // "screen_orientation" value stored in SdkContext (default 0) instead of the operate
        // config.
        int screenOrientation = ActivityGuard.isConfigMissing() ? SdkContext.getInstance().get("screen_orientation", 0) : OperateCenter.getInstance().getConfig().getOrientation();
        setRequestedOrientation(screenOrientation);

        // The missing-config check comes first, so isGameBoxInstalled and the config reads below
        // run only when configuration exists.
        if (!ActivityGuard.isConfigMissing() && isGameBoxInstalled()) {
            setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

            GameInfo gameInfo = SdkContext.getInstance().getGameInfo();
            String gameKey = OperateCenter.getInstance().getConfig().getGameKey();
            String channel = SdkContext.getInstance().getGameInfo().getChannel();
            final String action = "com.m4399.gamecenter.action.OAUTH";
            final Intent intent = new Intent(action);
            // Pinned to the same package that isGameBoxInstalled verified, so only that app
            // receives these extras.
            intent.setPackage("com.m4399.gamecenter");
            intent.putExtra("client_id", gameInfo.getClientId());
            intent.putExtra("game_id", Convert.toInt(gameInfo.getGameBoxId(), 0));
            intent.putExtra("device_id", SdkContext.getInstance().getDeviceInfo().getId());
            intent.putExtra("game_key", gameKey);
            intent.putExtra("channel", channel);
            Logger.debug("Gamebox oauth2 params: %s", intent.toString());
            // Request code 0. onActivityResult does not read requestCode, so any result delivered
            // here is treated as the OAUTH reply.
            startActivityForResult(intent, 0);
        } else {
            loginUrl = getIntent().getStringExtra("login_url");
            backupUrl = getIntent().getStringExtra("backup_url");
            setContentView(ResourceUtils.getLayoutId("m4399_ope_activity_login"));
            initWebView();
        }
    }

    /**
     * Returns true only when game info enables this login and the OAUTH action resolves to an
     * activity in the expected package. No resolver, or one from another package, gives false.
     */
    private boolean isGameBoxInstalled() {
        boolean result = false;
        if (SdkContext.getInstance().getGameInfo().getGameboxAuthLogin()) {
            final String action = "com.m4399.gamecenter.action.OAUTH";
            final Intent intent = new Intent(action);
            ComponentName componentName = intent.resolveActivity(getPackageManager());
            result = componentName != null && "com.m4399.gamecenter".equals(componentName.getPackageName());
        }
        return result;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // RESULT_CANCELED, RESULT_OK without data and any other result code all report failure
        // with mode 18. Only RESULT_OK with data goes on to ssoLogin.
        if (resultCode == RESULT_CANCELED) {
            finishLogin(false, 18, null);
        } else if (resultCode == RESULT_OK) {
            if (data != null) {
                // only the keys are logged, the values carry the refresh token
                Logger.debug(data.getExtras().keySet().toString());
                Logger.debug(data.toString());
                String refreshToken = data.getStringExtra("refresh_token");
                String accountType = data.getStringExtra("account_type");
                String udid = data.getStringExtra("udid");
                Logger.debug("%s", udid);
                SdkContext.getInstance().getDeviceInfo().setUdid(udid);
                String uidString = "";
                // The uid extra may arrive as a String or as a long. The cast is tried first, and
                // a failed cast falls back to getLongExtra. For example, 12345L becomes "12345".
                // With no uid extra the value stays "".
                if (data.hasExtra("uid")) {
                    try {
                        uidString = (String) data.getExtras().get("uid");
                    } catch (Exception e) {
                        uidString = String.valueOf(data.getLongExtra("uid", 0));
                    }
                }
                ssoLogin(refreshToken, uidString, accountType);
            } else {
                Logger.info("RESULT_DATA:NULL");
                finishLogin(false, 18, null);
            }
        } else {
            Logger.info("RESULT_CODE:OTHER");
            finishLogin(false, 18, null);
        }
    }

    /**
     * Posts the refresh token and a device JSON that embeds the uid. The suid is added only when
     * hasGuangzhouClient is true. Success needs code 200 and a result object and reports mode 16
     * with the updated UserInfo. Any other code reports 17, as does an HTTP failure.
     */
    private void ssoLogin(final String refreshToken, String uid, final String accountType) {
        progressDialog = new FtnnProgressDialog(LoginActivity.this, ResourceUtils.getString("m4399_ope_loading_page"));
        HttpClient client = new HttpClient();
        RequestParams params = new RequestParams();
        params.add("refresh_token", refreshToken);
        params.add("device", SdkContext.getInstance().getDeviceJsonWithUid(uid));
        if (SdkContext.getInstance().getGameInfo().hasGuangzhouClient()) {
            params.put("suid", SdkContext.getInstance().getUserInfo().getEffectiveSuid());
        }

        Logger.debug("SSO Login: " + ApiUrls.oauthRefreshUrl);
        client.post(ApiUrls.oauthRefreshUrl, params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        Logger.info("SSO LOGIN SUCCESS RESULT: " + response);
                        // optInt gives 0 when "code" is absent, so such a response counts as a
                        // failure. For example, {"code":200,"result":{...}} succeeds, while
                        // {"code":401} reports 17.
                        int code = response.optInt("code");
                        JSONObject resultObject = response.optJSONObject("result");
                        if (code == 200 && resultObject != null) {
                            UserInfo userInfo = SdkContext.getInstance().getUserInfo()
                                    .updateFromJsonFor(resultObject, accountType);
                            finishLogin(true,
                                    16,
                                    userInfo);
                        } else {
                            finishLogin(false, 17, null);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        Logger.info("SSO LOGIN FAILURE RESULT: " + responseString);
                        finishLogin(false, 17, null);
                    }

                    @Override
                    public void onStart() {
                        progressDialog.show();
                        super.onStart();
                    }

                    @Override
                    public void onFinish() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        super.onFinish();
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same as the other web activities: super is skipped and false is returned. On the OAUTH
        // route customWebFragment stays null, so this method does nothing there.
        if (keyCode == KeyEvent.KEYCODE_BACK && customWebFragment != null) {
            customWebFragment.goBackOrClose();
        }
        return false;
    }

    private void initWebView() {
        customWebFragment = new CustomWebFragment();
        customWebFragment.setTitle(ResourceUtils
                .getString("m4399_ope_login_title"));
        customWebFragment.setNavRightHidden(true);
        customWebFragment.setContainerId(ResourceUtils
                .getViewId("framelayout"));
        customWebFragment.setRightButton(ResourceUtils
                .getString("m4399_ope_back"));
        // onNotice finishes the activity and shows the notice as a long toast, without going
        // through finishLogin.
        LoginUrlHandler loginHandler = new LoginUrlHandler();
        loginHandler.setListener(new LoginListener() {

            @Override
            public void onNotice(String notice) {
                finish();
                Toast.makeText(LoginActivity.this, notice, Toast.LENGTH_LONG).show();
            }
        }, this);
        // This name must stay identical to the one used by the javascript: URL in onPageFinished,
        // which calls parseLoginResponse on it.
        customWebFragment.addJavascriptInterface(loginHandler,
                "LoginNativeInterface");
        customWebFragment.setCustomWebClient(customWebClient);
        customWebFragment.loadUrl(loginUrl);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(ResourceUtils.getViewId("framelayout"),
                customWebFragment);
        ft.commitAllowingStateLoss();
    }

    private WebFragmentCallback customWebClient = new WebFragmentCallback() {
        @Override
        public boolean shouldOverrideUrlLoading(CustomWebFragment customWebFragment, WebView webView, String url) {
            return super.shouldOverrideUrlLoading(customWebFragment, webView, url);
        }

        @Override
        public void onPageStarted(CustomWebFragment customWebFragment, WebView view, String url, Bitmap favicon) {
            // Hides the window as soon as the callback URL starts loading, so the raw callback
            // page is not shown.
            if (url.startsWith(ApiUrls.oauthCallbackUrl)) {
                setVisible(false);
            }
            super.onPageStarted(customWebFragment, view, url, favicon);
        }

        @Override
        public void onPageFinished(CustomWebFragment customWebFragment, WebView webView, String url) {
            webView.getSettings().getUserAgentString();
            if (url.startsWith(ApiUrls.oauthCallbackUrl)) {
                Logger.info("onPageFinished:Finish URL=" + url);
                // Hands the callback page's body HTML to the bridge's parseLoginResponse, then
                // finishes; reporting the result is left to the bridge.
                webView.loadUrl("javascript:window.LoginNativeInterface.parseLoginResponse(document.body.innerHTML);");
                finish();
            }
            super.onPageFinished(customWebFragment, webView, url);
        }

        @Override
        public void onReceivedError(CustomWebFragment customWebFragment, WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(customWebFragment, view, errorCode, description, failingUrl);
            // Retries once: loading backupUrl after the primary fails stops repeats, because a
            // later failure has failingUrl equal to backupUrl, not loginUrl. For example, with A
            // failing the view loads B, and if B then fails nothing more is tried.
            if (failingUrl.equals(loginUrl) && !loginUrl.equals(backupUrl)) {
                view.loadUrl(backupUrl);
            }
        }

        @Override
        public void onCloseWebView(CustomWebFragment customWebFragment) {
            // Closing the web view is reported the same way as a cancelled OAUTH: failure with
            // mode 18.
            finishLogin(false, 18, null);
        }
    };

    /**
     * The result is dispatched with this activity before finish is called.
     */
    private void finishLogin(boolean status, int resultMode, UserInfo userInfo) {
        LoginHelper.dispatchResult(status, resultMode, userInfo, this);
        finish();
    }
}
