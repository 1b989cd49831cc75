/*
 * Loads the activation-code page in a CustomWebFragment and hands the page's result back to the
 * caller. The URL is activationInfoUrl plus the game key and user state. A network check at start
 * either adds the web fragment or shows a NetworkFragment with error type 1. Each page start arms
 * a 15-second Timer; if the WebView's progress is still below 100 when it fires, mHandler swaps in
 * a NetworkFragment with error type 2. A proxy connection failure shows error type 3. The page
 * returns its string through onRequestFinished, which sets it as the "qrCode" extra with RESULT_OK
 * and finishes.
 */
package cn.m4399.operate.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.config.ApiUrls;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.util.ActivityGuard;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.NetworkFragment;
import cn.m4399.operate.ui.fragment.WebFragmentCallback;
import cn.m4399.recharge.utils.common.AppUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.Timer;
import java.util.TimerTask;

public class GetActivationCodeActivity extends FragmentActivity {

    private String mUrl = "";
    private CustomWebFragment customWebFragment;
    /**
     * Message code for the load timeout, sent from the progress check and handled by mHandler.
     */
    private final int TIMEOUT_ERROR = 1000;
    private Timer mTimer;
    private TimerTask mTask;
    /**
     * Created with the activity on the main thread, so the fragment swap in handleMessage runs
     * there. Clearing the task first stops a later timer run from sending a second timeout.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TIMEOUT_ERROR) {
                removeTask();
                goNetWorkErrorFragment(2);
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here leaves customWebFragment null. onKeyDown checks for null, and removeTask
        // in onDestroy only touches non-null fields.
        if (ActivityGuard.checkPageExpired(this)) {
            return;
        }
        setRequestedOrientation(OperateCenter.getInstance().getConfig()
                .getOrientation());
        setContentView(ResourceUtils
                .getLayoutId("m4399_ope_activity_get_activation_code"));
        initWebView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && customWebFragment != null) {
            customWebFragment.goBackOrClose();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending timer and drops queued timeout messages, so no fragment transaction
        // is attempted after destruction.
        removeTask();
        super.onDestroy();
    }

    private void initWebView() {
        initWebViewFragment();
        if (AppUtil.isNetworkAvailable(this)) {
            goWebViewFragment();
        } else {
            goNetWorkErrorFragment(1);
        }
    }

    /**
     * The fragment is configured and given its URL before being added, and the same instance
     * serves as the NetworkFragment fallback. getGameInfo and getUserInfo are dereferenced
     * directly, so a null from either throws.
     */
    private void initWebViewFragment() {
        customWebFragment = new CustomWebFragment();
        customWebFragment
                .setTitle(ResourceUtils.getString("m4399_ope_activation_get"));
        customWebFragment.setContainerId(ResourceUtils
                .getViewId("framelayout"));
        // For a base of <base>, game key K and state S, the result is "<base>?gamekey=K&state=S".
        mUrl = ApiUrls.activationInfoUrl + "?gamekey="
                + SdkContext.getInstance().getGameInfo().getGameKey() + "&state="
                + SdkContext.getInstance().getUserInfo().getState();
        // Exposes this activity to page scripts under this name. On current WebView only methods
        // marked @JavascriptInterface, here onRequestFinished, are callable.
        customWebFragment.addJavascriptInterface(this, "native_activation_code_callback");
        customWebFragment.setCustomWebClient(customWebClient);
        customWebFragment.loadUrl(mUrl);
    }

    private void goWebViewFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(ResourceUtils.getViewId("framelayout"),
                customWebFragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Uses replace, so the error page takes the container whatever is shown. The arguments carry
     * the error type, nav title and container id, and the web fragment is given as the fallback.
     */
    private void goNetWorkErrorFragment(int errorType) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        NetworkFragment networkFragment = new NetworkFragment();
        networkFragment.setFallbackFragment(customWebFragment);
        Bundle bundle = new Bundle();
        bundle.putInt("error_type", errorType);
        bundle.putString("nav_title",
                ResourceUtils.getString("m4399_ope_activation_get"));
        bundle.putInt("container_id",
                ResourceUtils.getViewId("framelayout"));
        networkFragment.setArguments(bundle);
        ft.replace(ResourceUtils.getViewId("framelayout"), networkFragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Can be called any number of times, since each field is checked and then nulled. Passing null
     * to removeCallbacksAndMessages drops every pending message, including an already-queued
     * TIMEOUT_ERROR.
     */
    private void removeTask() {

        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }

        mHandler.removeCallbacksAndMessages(null);
    }


    private WebFragmentCallback customWebClient = new WebFragmentCallback() {
        @Override
        public void onPageStarted(CustomWebFragment customWebFragment, final WebView view, String url, Bitmap favicon) {
            super.onPageStarted(customWebFragment, view, url, favicon);
            // Connectivity is rechecked on every page start, not just at launch.
            if (!AppUtil.isNetworkAvailable(getBaseContext())) {
                goNetWorkErrorFragment(1);
            } else {
                // Clearing the previous timer first keeps at most one timeout pending, so each new
                // page start restarts the 15-second window.
                removeTask();
                mTimer = new Timer();
                mTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The TimerTask runs on the Timer's own thread, and WebView must be read
                        // on the UI thread, so the progress check is posted to the view.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                // Example: at 15000 ms with progress 60, TIMEOUT_ERROR is sent and
                                // the error page appears. With progress 100 the timer is simply
                                // cleared.
                                if (view.getProgress() < 100) {
                                    Message msg = new Message();
                                    msg.what = TIMEOUT_ERROR;
                                    mHandler.sendMessage(msg);
                                } else {
                                    removeTask();
                                }
                            }
                        });
                    }
                };
                mTimer.schedule(mTask, 15000);
            }
        }

        @Override
        public void onPageFinished(CustomWebFragment customWebFragment, WebView view, String url) {
            super.onPageFinished(customWebFragment, view, url);
        }


        @Override
        public void onReceivedError(CustomWebFragment customWebFragment, WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(customWebFragment, view, errorCode, description, failingUrl);
            // Only this exact description string leads to error type 3; other errors get only the
            // superclass handling.
            if (description.equals("net::ERR_PROXY_CONNECTION_FAILED")) {
                goNetWorkErrorFragment(3);
            }
        }


        @Override
        public void onCloseWebView(CustomWebFragment customWebFragment) {
            finish();
        }
    };

    /**
     * Called from page script with the code string. The string is returned to the caller of
     * startActivityForResult as the "qrCode" extra before the activity finishes.
     */
    @JavascriptInterface
    public void onRequestFinished(String qrCodeString) {
        Intent intent = new Intent();
        intent.putExtra("qrCode", qrCodeString);
        setResult(RESULT_OK, intent);
        finish();
    }
}
