package cn.m4399.recharge.control.request;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.config.ApiUrls;
import cn.m4399.recharge.core.RequestTask;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 游币余额查询，参数为 uid、token 和 game_union，结果为余额文本（如 "25.00"）。
 */
public class BalanceRequest {
    /**
     * The caller's params are posted as they are. Nothing here checks them.
     */
    private final RequestParams params;

    public BalanceRequest(RequestParams params) {
        this.params = params;
    }

    /**
     * Posts the query; the callback gets the balance on code 200, otherwise the server's message.
     */
    public void send(final RequestTask.Callback<String> cb) {
        Logger.log("Query youbi balance: [%s, %s]", ApiUrls.youbiBalanceUrl, params.toString());
        new HttpClient().post(ApiUrls.youbiBalanceUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.log("Query youbi balance, onSuccess: [ statusCode=" + statusCode
                        + ", response=" + response + "]");
                // A null body is handled like a transport failure.
                if (response == null) {
                    onError(cb);
                    return;
                }
                int code = response.optInt("code");
                // The message defaults to "" when it is missing.
                String message = response.optString("message", "");
                JSONObject result = response.optJSONObject("result");
                // This needs both code 200 and a "result" object. The balance is passed on as
                // text, "" when the field is missing.
                if (code == 200 && result != null) {
                    cb.onResult(true, code, message, result.optString("balance"));
                } else {
                    // The server's code and message are passed on, with a null balance.
                    cb.onResult(false, code, message, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.log("Query youbi balance, onFailure: [ statusCode=" + statusCode
                        + ", errorResponse=" + errorResponse + "]");
                onError(cb);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.log("Query youbi balance, onFailure: [ statusCode=" + statusCode
                        + ", responseString=" + responseString + "]");
                onError(cb);
            }
        });
    }

    /**
     * Code -1 with a local message marks a query that got no readable answer.
     */
    private void onError(RequestTask.Callback<String> cb) {
        cb.onResult(false, -1,
                ResourceUtils.getString("m4399_rec_result_server_communication_error"), null);
    }
}
