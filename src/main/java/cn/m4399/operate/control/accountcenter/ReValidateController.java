package cn.m4399.operate.control.accountcenter;

import android.app.Activity;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.User;
import cn.m4399.operate.config.ApiUrls;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.user.UserInfo;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.Logger;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Fetches the current user again from the server (after a phone or ID bind) and merges it into
 * SdkContext's UserInfo.
 */
public class ReValidateController {

    /**
     * @param silent true to keep a failure to the callback, false to also show its message
     */
    public void reValidateUser(final Activity activity, final boolean silent, final UserInfoCallback callback) {
        RequestParams params = AccountCenterRequest.newParams();
        new HttpClient().post(ApiUrls.userInfoUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.debug("Revalidate user: %s", response);
                JSONObject result = response.optJSONObject("result");
                // Only code 200 with a result object is a success. Otherwise the server's code,
                // message and raw result text go to onFailure.
                if (response.optInt("code") == 200 && result != null) {
                    // The answer may leave out state and code, which are kept then.
                    UserInfo userInfo = SdkContext.getInstance().getUserInfo().mergeFromJson(result);
                    callback.onSuccess(userInfo.toUserCopy());
                } else {
                    fail(response.optInt("code"), response.optString("message"), response.optString("result"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                // Transport failures report the HTTP status and the exception text, with empty
                // data.
                fail(statusCode, String.valueOf(e), "");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                fail(statusCode, String.valueOf(t), "");
            }

            private void fail(int code, String message, String data) {
                // The toast needs a live activity and a non-silent call. The callback is told in
                // every case.
                if (!silent && activity != null && !activity.isFinishing()) {
                    ToastUtil.show(activity, message);
                }
                callback.onFailure(code, message, data);
            }
        });
    }

    public interface UserInfoCallback {
        void onSuccess(User user);

        void onFailure(int code, String message, String data);
    }
}
