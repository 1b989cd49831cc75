/*
 * Waits on an SMS payment by asking the pay server once a second whether the order has been paid,
 * and hands exactly one PayResult to the listener. initData sets the countdown budget from the
 * channel's SMS timeout, given in seconds (0 becomes 15 s), and reads the "porder" order id. Each
 * tick of the timer started in onStart sends a GET inquiry, takes one second off remainingMillis
 * and redraws the remaining seconds. A confirmed success reports 9000 and stops the timer. A
 * failed inquiry after the budget is spent reports 7003, and the timer's finish reports a
 * channel-specific final result. resultSent keeps later paths silent, and setResultListener must
 * be called before the timer runs, because the listener is used without a null check.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.config.ApiUrls;
import cn.m4399.operate.util.ActivityGuard;
import cn.m4399.recharge.control.payimpl.PayImpl;
import cn.m4399.recharge.core.PayChannels;
import cn.m4399.recharge.model.PayChannel;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayResultListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.recharge.utils.common.Convert;
import cn.m4399.recharge.utils.common.Logger;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 短信支付定时器Fragment
 *
 */
public class SmsTimerFragment extends BaseFragment {

    /**
     * Budget counted down by one second per tick, apart from CountDownTimer's own clock; onStart
     * resets it to timeoutMillis.
     */
    private long remainingMillis;
    private int sdkId;
    private PayChannel channel;
    private PayResultListener resultListener;

    private long timeoutMillis;
    private String payOrderId;

    private CountdownTimer timer;
    /**
     * Set by whichever path reports first, so the listener is called at most once.
     */
    private boolean resultSent;
    /**
     * True once any inquiry returns a JSON body, paid or not; buildFinalResult uses it to tell "no
     * reply" from "replied but unpaid".
     */
    private boolean responded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        if (ActivityGuard.checkPageExpired(getActivity())) {
            v = super.onCreateView(inflater, container, savedInstanceState);
        } else {
            // Only the nav bar is set up here; the countdown text is first drawn by the first
            // tick.
            rootView = inflater.inflate(getLayoutId("m4399_rec_page_duanxin_timer"), container, false);
            setupViews();
            v = rootView;
        }
        return v;
    }

    @Override
    protected void initData() {
        sdkId = getFragmentType();
        channel = PayChannels.get(sdkId);
        Bundle data = getArguments();
        payOrderId = data.getString("porder");
        // Seconds to milliseconds, e.g. a smsTimeout of 30 gives 30000.
        timeoutMillis = channel.config.smsTimeout * 1000;
        if (timeoutMillis == 0) {
            timeoutMillis = 15 * 1000;
        }
        remainingMillis = timeoutMillis;
    }

    @Override
    protected void setupViews() {
        setupNavBar();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new timer starts on every onStart, so a fragment that is restarted begins its
        // countdown again, with its full budget, in place of the one before.
        if (timer != null) {
            timer.cancel();
        }
        remainingMillis = timeoutMillis;
        timer = new CountdownTimer(timeoutMillis, 1000);
        timer.start();
    }

    @Override
    public void onDestroy() {
        // No polling once the page has gone (the timer starts in onStart)
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Must be set before onStart starts the timer; every report path calls it directly.
     */
    public void setResultListener(PayResultListener listener) {
        resultListener = listener;
    }

    private void setupNavBar() {
        navBar = (RechargeNavBarView) findView("nav");
        // Both nav handlers are empty, so the nav bar offers no way off this page while it waits.
        navBar.setLeftText(channel.config.title);
        navBar.showRightButton(false);
        navBar.setOnClickListener(new RechargeNavBarView.NavBarListener() {
            @Override
            public void onBackClick() {
            }

            @Override
            public void onRightClick() {
            }
        });
    }

    // 设置页面文案
    private void updateCountdownText() {
        TextView textView = (TextView) findView("left_time_text");
        // hasTimeLeft tests the fixed timeoutMillis, not remainingMillis, so with any configured
        // timeout above 1 ms the text is redrawn on every tick.
        if (textView != null && hasTimeLeft()) {
            textView.setVisibility(View.VISIBLE);
            // Integer seconds: the first tick of a 15000 ms budget takes it to 14000 and shows
            // "14".
            String seconds = String.valueOf(remainingMillis / 1000);
            CharacterStyle[] mCharacterStyle = new CharacterStyle[]{new ForegroundColorSpan(0xffff7f17)};
            String timeStrF = getStringRes("m4399_rec_duanxin_timer");
            SpannableStringBuilder spanString = Convert.formatSpan(seconds, timeStrF, mCharacterStyle);
            textView.setText(spanString);
        }
    }

    private boolean hasTimeLeft() {
        return timeoutMillis > 1;
    }

    private void inquirePayResult() {
        // A new client is made for each inquiry, and the calls are asynchronous, so several may be
        // in flight at once and may answer after a result has been sent.
        AsyncHttpClient client = new AsyncHttpClient();
        final String url = ApiUrls.payNotifyUrl + "?ac=display" + "&porder="
                + payOrderId;
        Logger.log("inquiryPayResult, url: " + url);
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.log("inquiryPayResult, onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");
                // A success callback with no JSON body counts as a failed inquiry.
                if (response == null) {
                    onInquiryFailed();
                } else {
                    onInquiryResponse(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                Logger.log("inquiryPayResult, onFailure: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse + "]");
                onInquiryFailed();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
                super.onFailure(statusCode, headers, response, e);
                Logger.log("inquiryPayResult, onFailure: [ statusCode=" + statusCode + ", responseString=" + response + "]");
                onInquiryFailed();
            }
        });
    }

    private void onInquiryResponse(JSONObject response) {
        responded = true;
        int upstat = response.optInt("upstat");
        String orderStat = response.optString("order_stat");
        String stat = response.optString("stat");
        // All three fields must match. optInt and optString give 0 and "" for missing keys, so a
        // reply such as {"upstat":1,"order_stat":"0","stat":"success"} just lets polling go on.
        if (upstat == 1 && orderStat.equals("1") && stat.equals("success")) {
            // Cancelling stops further ticks and prevents onFinish from reporting a second, final
            // result.
            timer.cancel();
            PayResult payResult = new PayResult(sdkId, 9000, describeResult(9000), payOrderId, "");
            if (!resultSent) {
                resultListener.onPayResult(payResult);
                resultSent = true;
            }
        }
    }

    private void onInquiryFailed() {
        // A failed inquiry reports 7003 only once the countdown budget is used up; earlier
        // failures are ignored so the next tick can retry; one reported result ends it.
        if (remainingMillis <= 0 && !resultSent) {
            // Only inquiries that fail after the last tick has brought remainingMillis to 0 reach
            // here; the result carries the SMS hint as its tip.
            PayResult payResult = new PayResult(sdkId, 7003, describeResult(7003), payOrderId, getSmsHint());
            resultListener.onPayResult(payResult);
            resultSent = true;
        }
    }

    /**
     * Hint text is the prefix string followed by the channel's SMS number.
     */
    private String getSmsHint() {
        return getStringRes("m4399_rec_sms_hint_prefix") + channel.config.smsNumber;
    }

    /**
     * Chosen when the countdown ends with nothing reported. QQ wallet gives 6002 if any inquiry
     * replied and 3002 with a no-response tip if none did. Every other channel gives 9002 with the
     * SMS hint.
     */
    private PayResult buildFinalResult() {
        PayResult payResult;
        if (sdkId == PayImpl.QQ_WALLET_ID) {
            if (responded) {
                payResult = new PayResult(sdkId, 6002,
                        getStringRes("m4399_rec_result_qq_failed"), payOrderId, getSmsHint());
            } else {
                String info = getStringRes("m4399_rec_sms_hint_prefix") + getStringRes("m4399_rec_result_no_response_result");
                payResult = new PayResult(sdkId, 3002,
                        describeResult(3002), payOrderId, info);
            }
        } else {
            payResult = new PayResult(sdkId, 9002,
                    describeResult(9002), payOrderId, getSmsHint());
        }
        return payResult;
    }

    private class CountdownTimer extends CountDownTimer {

        public CountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Skipped when a success or a 7003 failure has already been reported.
            if (!resultSent) {
                resultListener.onPayResult(buildFinalResult());
                resultSent = true;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Once the budget reaches 0, further ticks neither query nor redraw.
            if (remainingMillis > 0) {
                // 查询支付结果
                inquirePayResult();
                remainingMillis -= 1000;
                // 更新页面文字
                updateCountdownText();
            }
        }
    }
}
