/*
 * Keeps the coupon state for one payment amount and handles the coupon endpoints. queryCoupons
 * fetches the coupon list and the delayed coupon and marks each coupon usable or not. lockCoupon
 * and unlockCoupon send an order's chosen coupon to the use and unlock endpoints. queryDelayCoupon
 * and drawDelayCoupon fetch and claim the delayed coupon. Every request is an asynchronous POST
 * whose handler logs the response and, except in unlockCoupon, reports an ApiResult through the
 * caller's ApiCallback. couponList, couponUrl and delayCoupon are filled only by response
 * handlers, so the getters return earlier or empty data until the matching query has called back.
 */
package cn.m4399.recharge.model;

import cn.m4399.common.ApiResult;
import cn.m4399.common.ApiCallback;
import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.config.ApiUrls;
import cn.m4399.operate.config.RequestSigner;
import cn.m4399.operate.config.SdkContext;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 代金券数据管理
 */
public class CouponHelper {
    /**
     * Amount sent as the money parameter of queryCoupons; it stays empty when the no-argument
     * constructor is used.
     */
    private String money = "";
    /**
     * Set from result.coupon_url by every successful queryCoupons callback whose response has a
     * result object, whatever the response code.
     */
    private String couponUrl = "";
    /**
     * Serial of the chosen coupon; with this initial value getSelectedCoupon finds a coupon only
     * if the server returns one with exactly this serial.
     */
    private String selectedSerial = "-3";

    /**
     * Written by queryCoupons (from result.coupon_delay, only on code 200) and by queryDelayCoupon
     * (from result, on any code), and set to null when the source object is absent.
     */
    private Coupon delayCoupon;
    /**
     * Cleared at the start of every queryCoupons success callback and refilled there; the same
     * instance is shared with any copy made by withMoney.
     */
    private ArrayList<Coupon> couponList = new ArrayList<Coupon>();

    public CouponHelper() {
        super();
    }

    public CouponHelper(String money) {
        this.money = money;
    }

    /**
     * Posts device, state and money as plain RequestParams, while the other requests here go
     * through RequestSigner. The checker is consulted once per coupon when the response arrives,
     * not when this method is called.
     */
    public void queryCoupons(final ApiCallback cb, CouponChecker checker) {
        HttpClient httpClient = new HttpClient();
        RequestParams paramsCoupon = new RequestParams();
        paramsCoupon.put("device", SdkContext.getInstance().getDeviceJson());
        paramsCoupon.put("state", SdkContext.getInstance().getUserInfo().getState());
        paramsCoupon.put("money", money);
        Logger.log("Query coupon: [%s, %s]", ApiUrls.couponInfoUrl, paramsCoupon.toString());
        httpClient.post(ApiUrls.couponInfoUrl, paramsCoupon, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.log("Request to query coupon, onSuccess: [ statusCode=" + statusCode
                        + ", response=" + response + "]");
                // The list is emptied before the response is checked, so a null or result-less
                // response leaves it empty, while the onFailure paths keep the previous list.
                couponList.clear();

                if (response != null && !response.isNull("result")) {
                    // Read before the code is checked, so the URL also updates on error responses
                    // that carry a result object.
                    couponUrl = response.optJSONObject("result").optString("coupon_url", "");
                    ApiResult apiResult;
                    // A missing code defaults to 10701, which the branches below report as
                    // success. For example, a response with a result object but no code yields
                    // ApiResult(10701, true, message).
                    int code = response.optInt("code", 10701);
                    String errMsg = response.optString("message", "");

                    if (code == 200) {
                        JSONArray couponArray;
                        couponArray = response.optJSONObject("result").optJSONArray("coupon_list");
                        if (response.optJSONObject("result").optJSONObject("coupon_delay") != null) {
                            delayCoupon = Coupon.fromDelayJson(response.optJSONObject("result").optJSONObject("coupon_delay"));
                        } else {
                            delayCoupon = null;
                        }

                        // 转换可用代金券集合
                        for (int i = 0; i < couponArray.length(); i++) {
                            Coupon c = Coupon.fromJson(couponArray.optJSONObject(i));
                            // Every coupon is kept in the list, usable or not. usable is true only
                            // if its game key equals the current game's key, the checker accepts
                            // its limit as requiredMoney and its amount as payoff, and it is
                            // neither locked nor invalid. A coupon for another game therefore
                            // stays listed but unusable.
                            c.usable = SdkContext.getInstance().getGameInfo().getGameKey().equals(c.getGameKey())
                                    && checker.isUsable(c.getLimit(), c.getAmount())
                                    && !c.isLocked()
                                    && !c.isInvalid();
                            couponList.add(c);
                        }
                        apiResult = new ApiResult(200, true, errMsg);
                    } else if(code == 10701) {
                        // Code 10701 counts as success but skips the list parsing, so couponList
                        // stays empty and delayCoupon keeps its previous value.
                        apiResult = new ApiResult(code, true, errMsg);
                    } else {
                        // Every other server code is reported as 90 with the server's message, so
                        // callers cannot see the original code.
                        apiResult = new ApiResult(90, false, errMsg);
                    }
                    cb.onResult(apiResult);
                } else {
                    // When there is no result object, failure 90 is reported with a localized
                    // message, and couponUrl and delayCoupon are left as they were.
                    cb.onResult(new ApiResult(90, false,
                            ResourceUtils.getString("m4399_rec_coupon_query_exception")));
                }
            }

            // Both failure overloads report the same failure 90 as a result-less response and
            // leave couponList unchanged.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.log("Request to query coupon, onFailure: [ statusCode=" + statusCode
                        + ", errorResponse=" + errorResponse + "]");
                cb.onResult(new ApiResult(90, false,
                        ResourceUtils.getString("m4399_rec_coupon_query_exception")));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.log("Request to query coupon, onFailure: [ statusCode=" + statusCode
                        + ", responseString=" + responseString + "]");
                cb.onResult(new ApiResult(90, false,
                        ResourceUtils.getString("m4399_rec_coupon_query_exception")));
            }
        });
    }

    /**
     * 锁券以及使用代金券
     *
     */
    public void lockCoupon(AccountManager order, final ApiCallback cb) {
        // Requires order.getCoupon() to be non-null, because its serial and amount are read below.
        // unlockCoupon sends the same order and coupon fields plus pay_state.
        HttpClient httpClient = new HttpClient();
        Map<String, String> dataMap = new HashMap<String, String>();
        String state = SdkContext.getInstance().getUserInfo().getState();
        Coupon coupon = order.getCoupon();

        dataMap.put("state", state);
        dataMap.put("device", SdkContext.getInstance().getDeviceJson());
        dataMap.put("pay_mark", order.getPayMark());
        dataMap.put("pay_money", order.getMoney());
        dataMap.put("coupon_id", coupon.getSerial());
        // The amount is turned into a string by concatenation because the map holds only strings.
        dataMap.put("coupon_payoff", "" + coupon.getAmount());
        Logger.log("Try to lock and use coupon: [%s, %s]", ApiUrls.couponUseUrl, dataMap.toString());
        // The map goes to RequestSigner together with the URL, so every field must be in it before
        // this call.
        httpClient.post(ApiUrls.couponUseUrl, RequestSigner.buildSignedParams(dataMap, ApiUrls.couponUseUrl),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.log("Request to lock coupon, onSuccess: [ statusCode=" + statusCode
                                + ", response=" + response + "]");
                        ApiResult apiResult;

                        if (response != null) {
                            // A missing code defaults to 21, so a JSON body without a code reports
                            // failure 21 with its message; any other non-200 code is passed on
                            // unchanged with success false.
                            int code = response.optInt("code", 21);
                            String errMsg = response.optString("message", "");
                            if (code == 200) {
                                apiResult = new ApiResult(200, true, errMsg);
                            } else {
                                apiResult = new ApiResult(code, false, errMsg);
                            }
                        } else {
                            // A null body maps to failure 21 with a localized consume-error
                            // message.
                            apiResult = new ApiResult(21,
                                    false, ResourceUtils.getString("m4399_rec_coupon_consume_exception"));
                        }

                        cb.onResult(apiResult);
                    }

                    // Both failure overloads also report failure 21, so the caller gets the same
                    // result for a network error as for a null success body.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Logger.log("Request to lock coupon, onFailure: [ statusCode=" + statusCode
                                + ", errorResponse=" + errorResponse + "]");
                        cb.onResult(new ApiResult(21,
                                false, ResourceUtils.getString("m4399_rec_coupon_consume_exception")));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Logger.log("Request to lock coupon, onFailure: [ statusCode=" + statusCode
                                + ", responseString=" + responseString + "]");
                        cb.onResult(new ApiResult(21, false,
                                ResourceUtils.getString("m4399_rec_coupon_consume_exception")));
                    }
                });
    }

    /**
     * 解锁代金券
     * */
    public void unlockCoupon(AccountManager order, int payState) {
        // Takes no callback, and its handlers only log, so the caller learns nothing about the
        // outcome. payState is sent as a decimal string in pay_state.
        HttpClient httpClient = new HttpClient();
        Map<String, String> dataMap = new HashMap<String, String>();
        String state = SdkContext.getInstance().getUserInfo().getState();
        Coupon coupon = order.getCoupon();

        dataMap.put("state", state);
        dataMap.put("device", SdkContext.getInstance().getDeviceJson());
        dataMap.put("pay_mark", order.getPayMark());
        dataMap.put("pay_money", order.getMoney());
        dataMap.put("pay_state", "" + payState);
        dataMap.put("coupon_id", coupon.getSerial());
        dataMap.put("coupon_payoff", "" + coupon.getAmount());
        Logger.log("Try to unlock coupon: [%s, %s]", ApiUrls.couponUnlockUrl, dataMap.toString());
        httpClient.post(ApiUrls.couponUnlockUrl, RequestSigner.buildSignedParams(dataMap, ApiUrls.couponUnlockUrl),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.log("unlock coupon, onSuccess: [ statusCode=" + statusCode
                                + ", response=" + response + "]");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Logger.log("unlock coupon, onFailure: [ statusCode=" + statusCode
                                + ", errorResponse=" + errorResponse + "]");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Logger.log("unlock coupon, onFailure: [ statusCode=" + statusCode
                                + ", responseString=" + responseString + "]");
                    }
                });
    }

    /**
     * 领取延期的代金券
     *
     * @param couponId 代金券id
     * @param cb       提取代金券回调
     */
    public void drawDelayCoupon(String couponId, final ApiCallback cb) {
        // Identifies the user by uid instead of the state token that the other requests use, and
        // sends the coupon id as cid.
        HttpClient httpClient = new HttpClient();
        Map<String, String> params = new HashMap<String, String>();
        params.put("cid", couponId);
        params.put("uid", SdkContext.getInstance().getUserInfo().getUid());
        Logger.log("Try to delay coupon: [%s, %s]", ApiUrls.couponGetUrl, params.toString());
        httpClient.post(ApiUrls.couponGetUrl, RequestSigner.buildSignedParams(params, ApiUrls.couponGetUrl),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.log("delay coupon, onSuccess: [ statusCode=" + statusCode
                                + ", response=" + response + "]");

                        if (response != null) {
                            int code = response.optInt("code", 21);
                            String errMsg = response.optString("message", "");
                            // On code 200 the server message is replaced by a localized success
                            // string. Other codes keep the server message, and a missing code
                            // becomes failure 21.
                            if (code == 200) {
                                cb.onResult(new ApiResult(200, true, ResourceUtils.getString("m4399_ope_draw_coupon_success")));
                            } else {
                                cb.onResult(new ApiResult(code, false, errMsg));
                            }
                        } else {
                            cb.onResult(new ApiResult(21,
                                    false, ResourceUtils.getString("m4399_rec_coupon_draw_exception")));
                        }
                    }

                    // The failure overloads here do not call super, and both report failure 21
                    // with the draw-error string.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Logger.log("delay coupon, onFailure: [ statusCode=" + statusCode
                                + ", errorResponse=" + errorResponse + "]");
                        cb.onResult(new ApiResult(21,
                                false, ResourceUtils.getString("m4399_rec_coupon_draw_exception")));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Logger.log("delay coupon, onFailure: [ statusCode=" + statusCode
                                + ", responseString=" + responseString + "]");
                        cb.onResult(new ApiResult(21,
                                false, ResourceUtils.getString("m4399_rec_coupon_draw_exception")));
                    }
                });
    }

    /**
     * 查询延期代金券
     *
     * @param cb 查询延期代金券回调
     */
    public void queryDelayCoupon(final ApiCallback cb) {
        // Sends only state and device, signed; the result object of the response, if any, becomes
        // delayCoupon.
        HttpClient httpClient = new HttpClient();
        Map<String, String> params = new HashMap<String, String>();
        params.put("state", SdkContext.getInstance().getUserInfo().getState());
        params.put("device", SdkContext.getInstance().getDeviceJson());

        Logger.log("Try to delay coupon: [%s, %s]", ApiUrls.couponDelayedUrl, params.toString());
        httpClient.post(ApiUrls.couponDelayedUrl, RequestSigner.buildSignedParams(params, ApiUrls.couponDelayedUrl),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.log("delay coupon, onSuccess: [ statusCode=" + statusCode
                                + ", response=" + response + "]");
                        ApiResult apiResult;

                        if (response != null) {
                            int code = response.optInt("code", 21);
                            String errMsg = response.optString("message", "");

                            // delayCoupon is replaced before the code is checked, so an error
                            // response that carries a result still updates it, and one without a
                            // result clears it.
                            if (response.optJSONObject("result") != null) {
                                delayCoupon = Coupon.fromDelayJson(response.optJSONObject("result"));
                            } else {
                                delayCoupon = null;
                            }

                            if (code == 200) {
                                apiResult = new ApiResult(200, true, errMsg);
                            } else {
                                apiResult = new ApiResult(code, false, errMsg);
                            }
                        } else {
                            apiResult = new ApiResult(21,
                                    false, ResourceUtils.getString("m4399_rec_coupon_delay_exception"));
                        }

                        cb.onResult(apiResult);
                    }

                    // Network failures leave delayCoupon unchanged and report failure 21.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Logger.log("delay coupon, onFailure: [ statusCode=" + statusCode
                                + ", errorResponse=" + errorResponse + "]");
                        cb.onResult(new ApiResult(21,
                                false, ResourceUtils.getString("m4399_rec_coupon_delay_exception")));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Logger.log("delay coupon, onFailure: [ statusCode=" + statusCode
                                + ", responseString=" + responseString + "]");
                        cb.onResult(new ApiResult(21,
                                false, ResourceUtils.getString("m4399_rec_coupon_delay_exception")));
                    }
                });
    }

    public String getCouponUrl() {
        return couponUrl;
    }

    /**
     * Searches the list in order and returns the first coupon whose serial equals selectedSerial.
     * It returns null when none matches or the list is empty, for example before queryCoupons has
     * called back.
     */
    public Coupon getSelectedCoupon() {
        for (Coupon co : couponList) {
            if (co.getSerial().equals(selectedSerial)) {
                return co;
            }
        }
        return null;
    }

    /**
     * Builds a helper for another amount that shares this helper's couponList instance and copies
     * couponUrl and selectedSerial. delayCoupon is not copied, so the copy returns null from
     * getDelayCoupon until it runs a query. Because the list is shared, a queryCoupons on either
     * helper clears and refills the list that both see.
     */
    public CouponHelper withMoney(String money) {
        CouponHelper helper = new CouponHelper(money);
        helper.couponList = couponList;
        helper.couponUrl = couponUrl;
        helper.selectedSerial = selectedSerial;
        return helper;
    }

    /**
     * True when the list holds any coupon, including unusable ones, because queryCoupons keeps
     * every parsed coupon.
     */
    public boolean hasCoupons() {
        return couponList.size() > 0;
    }

    /**
     * Returns the live list, so changes made by a caller alter this helper and any withMoney copy.
     */
    public ArrayList<Coupon> getCouponList() {
        return couponList;
    }

    public Coupon getDelayCoupon() {
        return delayCoupon;
    }

    public String getSelectedSerial() {
        return selectedSerial;
    }

    public void setSelectedSerial(String selectedSerial) {
        this.selectedSerial = selectedSerial;
    }

    @Override
    public String toString() {
        // Coupons are joined with no separator, and neither delayCoupon nor selectedSerial appears
        // in the output.
        String listString = "[";
        for (Coupon c : couponList) listString += c.toString();
        listString += "]";

        return "CouponHelper{" +
                "mCouponHelpUrl='" + couponUrl + '\'' +
                ", mCouponList=" + listString +
                '}';
    }

    /**
     * Passed in by queryCoupons callers. It receives a coupon's limit as requiredMoney and its
     * amount as payoff, and returns whether the coupon may be used for the current payment.
     */
    public interface CouponChecker {
        boolean isUsable(int requiredMoney, int payoff);
    }
}
