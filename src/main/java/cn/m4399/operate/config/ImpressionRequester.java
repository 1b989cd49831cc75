package cn.m4399.operate.config;

import android.content.Context;

import cn.m4399.common.ApiResult;
import cn.m4399.common.http.HttpClient;
import cn.m4399.recharge.utils.common.AppUtil;
import cn.m4399.recharge.utils.common.Logger;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Loads a JSON page of the user centre. Result codes: 0 success (data = the "result" object),
 * 2 no network, 5 server error.
 */
public class ImpressionRequester {
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_NO_NETWORK = 2;
    public static final int CODE_SERVER_ERROR = 5;

    private Context mContext;
    private String url;
    private Callback callback;
    private RequestParams params = new RequestParams();

    public ImpressionRequester(Context context, String url, Callback callback) {
        this.mContext = context;
        this.url = url;
        this.callback = callback;
    }

    /**
     * Adds the device JSON and the login state, like the other calls of the SDK.
     */
    public ImpressionRequester withDeviceParams() {
        SdkContext ctx = SdkContext.getInstance();
        params.put("device", ctx.getDeviceJson());
        params.put("state", ctx.getUserInfo().getState());
        return this;
    }

    public void execute() {
        if (!AppUtil.isNetworkAvailable(mContext)) {
            callback.onResult(new ApiResult(CODE_NO_NETWORK, false, ""));
            return;
        }

        new HttpClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.debug("Impression %s: %s", url, response);
                if (response != null && response.optInt("code") == 200) {
                    callback.onResult(new ApiResult(CODE_SUCCESS, true,
                            response.optString("message"), response.optJSONObject("result")));
                } else {
                    callback.onResult(new ApiResult(CODE_SERVER_ERROR, false,
                            response == null ? "" : response.optString("message")));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                callback.onResult(new ApiResult(CODE_SERVER_ERROR, false, String.valueOf(e)));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                callback.onResult(new ApiResult(CODE_SERVER_ERROR, false, String.valueOf(t)));
            }
        });
    }

    public interface Callback {
        void onResult(ApiResult r);
    }
}
