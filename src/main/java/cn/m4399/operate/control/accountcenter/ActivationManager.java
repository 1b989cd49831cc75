package cn.m4399.operate.control.accountcenter;

import cn.m4399.operate.config.ApiUrls;
import cn.m4399.operate.config.SdkContext;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Sends an activation code; on success the user is marked activated.
 */
public class ActivationManager {

    /**
     * The flag is set only on code 200, before the callback, so the callback sees the updated
     * user.
     */
    public void activate(String code, final Callback callback) {
        RequestParams params = AccountCenterRequest.newParams();
        params.put("code", code);
        AccountCenterRequest.post(ApiUrls.activateUrl, params, new AccountCenterRequest.Answer() {
            @Override
            void onAnswer(boolean success, String message, JSONObject result) {
                // A transport failure leaves the flag alone and passes the generic error message.
                if (success) {
                    SdkContext.getInstance().getUserInfo().setActivated(true);
                }
                callback.onResult(success, message);
            }
        });
    }

    public interface Callback {
        void onResult(boolean success, String message);
    }
}
