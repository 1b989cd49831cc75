package cn.m4399.operate.control.accountcenter;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/**
 * JS object "TimeoutCheck" of the change-password and bind-phone pages. The native side hands in
 * the body of every finished page; a body holding a JSON answer {code, message} (an expired token
 * etc.) is reported, any other page is left alone.
 */
public class AccountJsHandler {
    private AccountJsListener listener;
    private Handler handler = new Handler(Looper.getMainLooper());

    public void setListener(AccountJsListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void checkResponse(String bodyHtml) {
        // Parsing runs on the JS bridge thread; only the listener call moves to the main thread.
        final JSONObject response = LoginHelper.parseJsonBody(bodyHtml);
        // Bodies without a JSON answer, and calls before a listener is set, are dropped.
        if (response == null || listener == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // A missing code reads as 0, so it counts as failure.
                if (response.optInt("code") == 200) {
                    listener.onSuccess(response.optString("message"));
                } else {
                    listener.onFailure(response.optString("message"));
                }
            }
        });
    }
}
