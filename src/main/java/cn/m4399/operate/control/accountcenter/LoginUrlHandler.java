package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.user.UserInfo;
import cn.m4399.recharge.utils.common.Logger;

import org.json.JSONObject;

/**
 * JS object "LoginNativeInterface" of the login page. The oauth callback page shows the login
 * answer {code, message, result} in its body; result is the user.
 */
public class LoginUrlHandler {
    /**
     * Both are set by setListener. A null listener only drops the notice; the login result is
     * still dispatched.
     */
    private LoginListener listener;
    private Activity activity;
    private Handler handler = new Handler(Looper.getMainLooper());

    public void setListener(LoginListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * Runs on the JS bridge thread, so only the JSON parse happens here. The UserInfo update and
     * the dispatch run in the task posted to the main looper.
     */
    @JavascriptInterface
    public void parseLoginResponse(String bodyHtml) {
        final JSONObject response = LoginHelper.parseJsonBody(bodyHtml);
        Logger.debug("Login response: %s", response);

        // Called on the JS thread, the result is handled on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject result = response == null ? null : response.optJSONObject("result");
                // Success needs code 200 and a result object. Anything else is dispatched as
                // failure with 17, including a body that did not parse.
                if (response != null && response.optInt("code") == 200 && result != null) {
                    UserInfo userInfo = SdkContext.getInstance().getUserInfo().updateFromJson(result);
                    LoginHelper.dispatchResult(true, 16, userInfo, activity);
                } else {
                    // A notice from the server (account banned etc.) is shown to the user.
                    String message = response == null ? "" : response.optString("message");
                    if (!TextUtils.isEmpty(message) && listener != null) {
                        listener.onNotice(message);
                    }
                    // The failure is dispatched whether or not a notice was shown.
                    LoginHelper.dispatchResult(false, 17, null, activity);
                }
            }
        });
    }
}
