package cn.m4399.operate.control.accountcenter;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.config.ApiUrls;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.user.UserInfo;

import org.json.JSONObject;

/**
 * Actions of the VIP page: contact the VIP customer service, stop the VIP prompt.
 */
public class VipController {

    // The VIP customer service is the VIP QQ of the user, as the client QQ entry
    public void contactCustomerService(FragmentActivity activity) {
        new ClientQqPresenter().openClientQq(activity);
    }

    /**
     * Tells the server not to prompt again; the VIP state it answers is kept.
     */
    public void disablePrompt(final ResultCallback callback) {
        AccountCenterRequest.post(ApiUrls.vipPromptUrl, AccountCenterRequest.newParams(), new AccountCenterRequest.Answer() {
            @Override
            void onAnswer(boolean success, String message, JSONObject result) {
                if (success && result != null) {
                    UserInfo userInfo = SdkContext.getInstance().getUserInfo();
                    // A missing vip_state keeps the current value.
                    userInfo.setVipState(result.optInt("vip_state", userInfo.getVipState()));
                }
                // Called after the state update, and also on failure.
                callback.onResult(success, message);
            }
        });
    }

    public interface ResultCallback {
        void onResult(boolean isSuccess, String message);
    }
}
