package cn.m4399.recharge.control.payimpl.captcha;

import android.app.Activity;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.config.ApiUrls;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.recharge.control.payimpl.PayImpl;
import cn.m4399.recharge.model.AccountManager;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayCallback;
import cn.m4399.recharge.model.view.IViewCaptcha;
import cn.m4399.recharge.support.RechargeEnv;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.FragmentNavigator;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 短信验证码支付（联通沃支付）：先为手机号请求验证码，再提交验证码完成支付，结果通过 IViewCaptcha 回报。
 */
public class CaptchaPayImpl extends PayImpl {
    /**
     * The "remain" of onCaptchaVerified that keeps the page: a check that did not reach the
     * server is sent again.
     */
    public static final int REMAIN_RETRY = 6;

    /**
     * Must be set before requestCaptcha or submitCaptcha. The callbacks use it without a null
     * check.
     */
    private IViewCaptcha captchaView;
    /**
     * The server's answer to the captcha request; null until a code was requested.
     */
    private JSONObject captchaInfo;
    /**
     * Set by requestCaptcha. handleResult navigates with it, so a code must have been requested
     * first.
     */
    private FragmentNavigator navigator;

    public CaptchaPayImpl(Activity activity, int sdkId) {
        super(activity, sdkId);
    }

    public void setCaptchaView(IViewCaptcha view) {
        this.captchaView = view;
    }

    public JSONObject getCaptchaInfo() {
        return captchaInfo;
    }

    /**
     * Places the order for the phone typed on the page; the server sends the code to that phone.
     */
    public void requestCaptcha(final AccountManager order, FragmentNavigator navigator) {
        this.navigator = navigator;
        RequestParams params = buildParams(order);
        // The phone is added on top of the usual order params.
        params.put("phone", RechargeEnv.getInstance().getPhone());
        new HttpClient().post(ApiUrls.captchaSendUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.log("Request captcha, onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");
                JSONObject result = response == null ? null : response.optJSONObject("result");
                if (response != null && response.optInt("code") == 200 && result != null) {
                    // Kept only on success, so a failed request leaves any earlier answer in
                    // place.
                    captchaInfo = result;
                    // This request places the order, so it is recorded here as unpaid under the
                    // returned porder.
                    addRecord(order, result.optString("porder"), false);
                    captchaView.onCaptchaSent(true, response.optString("message"));
                } else {
                    // A null body falls back to the local message.
                    captchaView.onCaptchaSent(false, response == null
                            ? ResourceUtils.getString("m4399_rec_sms_get_captcha_failed") : response.optString("message"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                captchaView.onCaptchaSent(false, ResourceUtils.getString("m4399_rec_sms_get_captcha_failed"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                captchaView.onCaptchaSent(false, ResourceUtils.getString("m4399_rec_sms_get_captcha_failed"));
            }
        });
    }

    /**
     * Checks the code for the requested order; a verified code pays it, and the answer says
     * whether it is paid yet.
     */
    public void submitCaptcha(String captcha) {
        // Precondition: captchaInfo comes from a successful requestCaptcha. The order is found by
        // its porder alone.
        RequestParams params = new RequestParams();
        params.put("state", SdkContext.getInstance().getUserInfo().getState());
        params.put("porder", captchaInfo.optString("porder"));
        params.put("phone", RechargeEnv.getInstance().getPhone());
        params.put("captcha", captcha);
        new HttpClient().post(ApiUrls.captchaCheckUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.log("Submit captcha, onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");
                // A null body counts as a network error, so the page sends the check again.
                if (response == null) {
                    onNetworkError();
                    return;
                }
                JSONObject result = response.optJSONObject("result");
                if (response.optInt("code") == 200 && result != null) {
                    // true means the code was accepted. 9000 means paid, 9002 means not yet.
                    int code = "success".equals(result.optString("stat")) ? 9000 : 9002;
                    captchaView.onCaptchaVerified(true, code, response.optString("message"));
                } else {
                    // On rejection the server's own code takes the "remain" slot.
                    captchaView.onCaptchaVerified(false, response.optInt("code"), response.optString("message"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onNetworkError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                onNetworkError();
            }

            private void onNetworkError() {
                captchaView.onCaptchaVerified(false, REMAIN_RETRY,
                        ResourceUtils.getString("m4399_rec_sms_validate_captcha_network_error"));
            }
        });
    }

    /**
     * Ends the captcha pay on the result page, in place of the confirm page.
     */
    public void handleResult(boolean success, int code, String message) {
        // The order number is "" when no code was requested.
        String porder = captchaInfo == null ? "" : captchaInfo.optString("porder");
        // Only showPage is overridden. The result page replaces the confirm page through the
        // navigator from requestCaptcha.
        showResult(new PayResult(sdkId, code, message, porder, ""), new PayCallback() {
            @Override
            public void showPage(BaseFragment page, int type) {
                navigator.navigateTo(page, type);
            }
        });
    }
}
