package cn.m4399.recharge.control.payimpl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;

import cn.m4399.common.ApiCallback;
import cn.m4399.common.ApiResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.config.ApiUrls;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.user.GameInfo;
import cn.m4399.operate.user.UserInfo;
import cn.m4399.recharge.core.PayChannels;
import cn.m4399.recharge.core.PayTypes;
import cn.m4399.recharge.core.order.OrderStore;
import cn.m4399.recharge.model.AccountManager;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.model.HistoryOrder;
import cn.m4399.recharge.model.OrderState;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.RechargeContext;
import cn.m4399.recharge.model.callback.PayCallback;
import cn.m4399.recharge.model.callback.PayResultListener;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;
import cn.m4399.recharge.ui.fragment.other.SmsTimerFragment;
import cn.m4399.recharge.utils.common.Convert;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 各支付渠道支付实现的基类：锁定代金券，向服务器下单，并把结果页面交给回调展示。
 */
public class PayImpl {
    /**
     * Result code of a pay that could not reach the server.
     */
    public static final int CODE_NETWORK_ERROR = 7001;
    /**
     * The QQ wallet pays on its own page and is then polled like an SMS order.
     */
    public static final int QQ_WALLET_ID = 39;

    /**
     * Opens the QQ wallet page. showResult also tells it the outcome when it is a FragmentHost.
     */
    protected Activity activity;
    /**
     * Sdk id of the channel this implementation pays through.
     */
    protected int sdkId;

    public PayImpl(Activity activity, int sdkId) {
        this.activity = activity;
        this.sdkId = sdkId;
    }

    /**
     * Locks the order's coupon first, then places the order; the callback shows the result page.
     */
    public void pay(final AccountManager order, final PayCallback callback) {
        // Cleared first, so a pay that stops before any result never exposes the previous pay's
        // result.
        RechargeContext.getInstance().setPayResult(null);
        final Coupon coupon = order.getCoupon();
        if (coupon == null) {
            placeOrder(order, callback);
            return;
        }

        order.getCouponStore().lockCoupon(order, new ApiCallback() {
            @Override
            public void onResult(ApiResult result) {
                if (result.isSuccess()) {
                    // The locked order is kept only after a successful lock, and before the order
                    // is placed.
                    RechargeContext.getInstance().setLockedOrder(order.copy());
                    placeOrder(order, callback);
                } else {
                    // A failed lock ends the pay without placing an order, so the result carries
                    // no order number.
                    showResult(new PayResult(sdkId, result.getCode(), result.getMessage(), "", ""), callback);
                }
            }
        });
    }

    /**
     * Shared by placeOrder and the captcha request. Coupon fields are added only with a coupon.
     */
    protected RequestParams buildParams(AccountManager order) {
        UserInfo user = SdkContext.getInstance().getUserInfo();
        GameInfo game = SdkContext.getInstance().getGameInfo();
        RequestParams params = new RequestParams();
        params.put("state", user.getState());
        params.put("device", SdkContext.getInstance().getDeviceJson());
        params.put("uid", user.getUid());
        params.put("gamekey", game.getGameKey());
        params.put("game_union", game.getGameUnion());
        params.put("server", user.getServer());
        params.put("pay_channel", String.valueOf(sdkId));
        params.put("money", order.getMoney());
        params.put("pay_money", order.getSum());
        params.put("pay_mark", order.getPayMark());
        params.put("subject", order.getSubject());
        Coupon coupon = order.getCoupon();
        if (coupon != null) {
            params.put("coupon_id", coupon.getSerial());
            params.put("coupon_payoff", String.valueOf(coupon.getAmount()));
        }
        // Serial and password go together, and only when the serial is non-empty. The password is
        // sent as it is, even when empty.
        if (!Convert.isEmpty(order.getSerial())) {
            params.put("serial", order.getSerial());
            params.put("password", order.getPassword());
        }
        return params;
    }

    protected void placeOrder(final AccountManager order, final PayCallback callback) {
        RequestParams params = buildParams(order);
        Logger.log("Place order: [%s, %s]", ApiUrls.payOrderUrl, params.toString());
        new HttpClient().post(ApiUrls.payOrderUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.log("Place order, onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");
                JSONObject result = response == null ? null : response.optJSONObject("result");
                // Anything but code 200 with a "result" object is a failure carrying the server's
                // own code and message.
                if (response == null || response.optInt("code") != 200 || result == null) {
                    // This calls the one-argument onFailure below, not the library's overloads.
                    onFailure(response);
                    return;
                }
                String porder = result.optString("porder");
                // Only stat "success" counts as paid. Any other value means the order is placed
                // but unpaid.
                boolean paid = "success".equals(result.optString("stat"));
                // The record must exist before showResult runs, because showResult updates its
                // state by order number.
                addRecord(order, porder, paid);
                onOrderPlaced(porder, paid, result, callback);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.log("Place order, onFailure: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse + "]");
                // The error body is ignored. Every transport failure becomes CODE_NETWORK_ERROR
                // with a local message.
                onFailure(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.log("Place order, onFailure: [ statusCode=" + statusCode + ", responseString=" + responseString + "]");
                onFailure(null);
            }

            private void onFailure(JSONObject response) {
                PayResult payResult = response == null
                        ? new PayResult(sdkId, CODE_NETWORK_ERROR,
                        ResourceUtils.getString("m4399_rec_result_server_communication_error"), "", "")
                        : new PayResult(sdkId, response.optInt("code"), response.optString("message"), "", "");
                showResult(payResult, callback);
            }
        });
    }

    /**
     * The order has its number and waits to be paid: the result page shows it in process.
     *
     * @param result the "result" of the order answer
     */
    protected void onOrderPlaced(String porder, boolean paid, JSONObject result, PayCallback callback) {
        // SMS channels and the QQ wallet wait for payment on the timer page. Every other channel
        // goes straight to the result page.
        if (PayTypes.SMS_SDK_IDS.contains(sdkId) || sdkId == QQ_WALLET_ID) {
            waitForPay(porder, result, callback);
            return;
        }
        // 9000 when the server reports the order paid, otherwise 9002.
        int code = paid ? 9000 : 9002;
        showResult(new PayResult(sdkId, code, PayResult.describe(code), porder, ""), callback);
    }

    /**
     * An SMS order is paid by the SMS the answer gives, sent to the channel's number; a QQ wallet
     * order on the wallet's page. The timer page then asks for the result until the channel's
     * timeout and hands it to the result page.
     */
    private void waitForPay(String porder, JSONObject result, final PayCallback callback) {
        if (sdkId == QQ_WALLET_ID) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result.optString("pay_url"))));
        } else {
            // No sent or delivery intents are passed, so whether the SMS left is not checked here.
            // Only the inquiry tells.
            SmsManager.getDefault().sendTextMessage(PayChannels.get(sdkId).config.smsNumber, null,
                    result.optString("sms_content"), null, null);
        }
        SmsTimerFragment timer = new SmsTimerFragment();
        Bundle args = new Bundle();
        args.putString("porder", porder);
        timer.setArguments(args);
        timer.setResultListener(new PayResultListener() {
            @Override
            public void onPayResult(PayResult payResult) {
                showResult(payResult, callback);
            }
        });
        // Leaving the wait reports the order in process
        RechargeContext.getInstance().setPayResult(new PayResult(sdkId, 9002, PayResult.describe(9002), porder, ""));
        // The callback hears of success with the timer page while the pay is still open. The final
        // outcome comes later through showResult.
        callback.showPage(timer, sdkId);
        callback.onSuccess(timer, sdkId);
    }

    protected void addRecord(AccountManager order, String porder, boolean paid) {
        UserInfo user = SdkContext.getInstance().getUserInfo();
        GameInfo game = SdkContext.getInstance().getGameInfo();
        OrderStore.getInstance().addRecord(new HistoryOrder(user.getUid(), user.getName(), game.getGameName(),
                game.getGameUnion(), user.getServer(), String.valueOf(sdkId), order.getPayMark(), order.getMoney(),
                order.getSubject(), porder, paid ? 1 : 0));
    }

    /**
     * Keeps the result for the host and shows it on the result page.
     */
    protected void showResult(PayResult result, PayCallback callback) {
        Logger.log("Pay result: %s", result);
        // Stored before any page or callback runs, so they all read this result.
        RechargeContext.getInstance().setPayResult(result);
        // The order's record shows what is now known of it
        OrderStore.getInstance().updateState(result.getOrderNo(), result.isSuccess() ? OrderState.SUCCESS
                : result.isProcessing() ? OrderState.SUBMITTED : OrderState.FAILED);
        PayResultFragment page = new PayResultFragment();
        Bundle args = new Bundle();
        args.putParcelable("pay_result", result);
        page.setArguments(args);
        // The page is always shown, followed by exactly one of onSuccess or onFailure. A result
        // still in process counts as a failure here and for the host.
        callback.showPage(page, sdkId);
        if (result.isSuccess()) {
            callback.onSuccess(page, sdkId);
        } else {
            callback.onFailure(page, sdkId);
        }
        // The pay has ended for the host too
        if (activity instanceof BaseFragment.FragmentHost) {
            BaseFragment.FragmentHost host = (BaseFragment.FragmentHost) activity;
            if (result.isSuccess()) {
                host.onPaySuccess(sdkId);
            } else {
                host.onPayFailure(sdkId);
            }
        }
    }

    /**
     * Asks the server for the order's state; the result is a success once the order is paid.
     */
    public static void inquire(final String porder, final ResultCallback cb) {
        String url = ApiUrls.payNotifyUrl + "?ac=display&porder=" + porder;
        Logger.log("Inquire order: %s", url);
        new HttpClient().get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.log("Inquire order, onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");
                // Paid only when all three fields say so, as the SMS timer reads them.
                boolean paid = response != null && response.optInt("upstat") == 1
                        && "1".equals(response.optString("order_stat"))
                        && "success".equals(response.optString("stat"));
                // The ApiResult is successful only when paid. Example: upstat 1, order_stat "1",
                // stat "success" gives 9000. Any other combination gives 9002.
                cb.onResult(new ApiResult(paid ? 9000 : 9002, paid, PayResult.describe(paid ? 9000 : 9002)));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A transport failure yields 7003, not 9002, so the caller can tell a failed
                // inquiry from an unpaid order.
                cb.onResult(new ApiResult(7003, false, PayResult.describe(7003)));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                cb.onResult(new ApiResult(7003, false, PayResult.describe(7003)));
            }
        });
    }
}
