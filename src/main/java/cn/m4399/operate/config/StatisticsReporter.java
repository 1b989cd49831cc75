package cn.m4399.operate.config;

import cn.m4399.common.http.HttpClient;
import cn.m4399.recharge.utils.common.Logger;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Reports click events of the ball and the user centre; fire and forget, the answer is only
 * logged.
 */
public class StatisticsReporter {

    public static void reportEvent(int eventId) {
        SdkContext ctx = SdkContext.getInstance();
        RequestParams params = new RequestParams();
        params.put("event", String.valueOf(eventId));
        // Device and login state are sent only when both game and user info exist; otherwise only
        // the event id goes.
        if (ctx.getGameInfo() != null && ctx.getUserInfo() != null) {
            params.put("device", ctx.getDeviceJson());
            params.put("state", ctx.getUserInfo().getState());
        }

        // Every outcome is only logged. Nothing is retried or handed back to the caller.
        new HttpClient().post(ApiUrls.statisticsUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.debug("Report event %d: %s", eventId, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                Logger.debug("Report event %d failed: %d", eventId, statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Logger.debug("Report event %d failed: %d", eventId, statusCode);
            }
        });
    }
}
