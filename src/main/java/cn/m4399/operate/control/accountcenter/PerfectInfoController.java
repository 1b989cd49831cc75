package cn.m4399.operate.control.accountcenter;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.config.ApiUrls;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.user.PersonalInfo;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Loads and submits the personal info (personal_realname, personal_birthday, personal_qq,
 * personal_phone) of the user.
 */
public class PerfectInfoController {

    public void loadInfo(FragmentActivity activity, final InfoLoadCallback callback) {
        AccountCenterRequest.post(ApiUrls.personalInfoUrl, AccountCenterRequest.newParams(), new AccountCenterRequest.Answer() {
            @Override
            void onAnswer(boolean success, String message, JSONObject result) {
                // A success without a result object counts as a failure, so onLoaded(true, ...)
                // always comes with a PersonalInfo.
                if (success && result != null) {
                    callback.onLoaded(true, message, new PersonalInfo(result));
                } else {
                    callback.onLoaded(false, message, null);
                }
            }
        });
    }

    /**
     * @param params the personal_* fields; the login state and device are added here
     */
    public void submitInfo(RequestParams params, final SubmitCallback callback) {
        // The state and device are added to the caller's params object, which is changed in place.
        params.put("state", SdkContext.getInstance().getUserInfo().getState());
        params.put("device", SdkContext.getInstance().getDeviceJson());
        AccountCenterRequest.post(ApiUrls.personalSubmitUrl, params, new AccountCenterRequest.Answer() {
            @Override
            void onAnswer(boolean success, String message, JSONObject result) {
                // The result body is not read; only success and message reach the caller.
                callback.onSubmitted(success, message);
            }
        });
    }

    public interface InfoLoadCallback {
        void onLoaded(boolean succeed, String msg, PersonalInfo info);
    }

    public interface SubmitCallback {
        void onSubmitted(boolean succeed, String msg);
    }
}
