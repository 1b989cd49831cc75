/*
 * Fetches two results for the logged-in user and reports them together: whether a server state
 * check answered with code 200, and an announcement whose time has not yet been recorded for this
 * user. load sends both requests, while loadStateOnly marks the notice as done and sends only the
 * state request. Each response handler, on success or failure, sets its own fetched flag and calls
 * finishCallback. finishCallback passes the results to the listener only when both flags are set.
 * The flags start false and no method resets them.
 */
package cn.m4399.operate.config;

import android.text.TextUtils;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.user.Announcement;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginNoticeChecker {
    // flag of state request
    private boolean stateFetched = false;
    // flag of notice request
    private boolean noticeFetched = false;
    // whether the state request returned code 200
    private boolean stateEnabled = false;
    private Announcement notice;

    private ResultListener listener;
    /**
     * Whichever request finishes second triggers the report. The first one to finish sees the
     * other flag still false and does nothing.
     */
    private FinishCallback finishCallback = new FinishCallback() {
        @Override
        public void onFinish() {
            if (stateFetched && noticeFetched && listener != null) {
                listener.onResult(stateEnabled, notice);
            }
        }
    };

    public void load(ResultListener listener) {
        this.listener = listener;
        requestState();
        requestNotice();
    }

    public void loadStateOnly(ResultListener listener) {
        this.listener = listener;
        // Setting the notice flag up front lets the state response alone satisfy the both-flags
        // check, with notice left null.
        noticeFetched = true;
        requestState();
    }


    private void requestNotice() {
        // With no logged-in user this returns before sending, so noticeFetched stays false and the
        // listener is not called from load.
        if (!OperateCenter.getInstance().isLogin()) {
            return;
        }

        String gameKey = SdkContext.getInstance().getGameInfo().getGameKey();
        String state = SdkContext.getInstance().getUserInfo().getState();

        HttpClient httpClient = new HttpClient();
        RequestParams params = new RequestParams();
        params.add("gamekey", gameKey);
        params.add("state", state);
        httpClient.post(ApiUrls.customRecommendUrl, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        if (response != null) {
                            int code = response.optInt("code");
                            JSONObject data = response.optJSONObject("result");
                            if (code == 200 && data != null) {
                                String time = data.optString("time");
                                // hasShown also records the time for this user, so each
                                // announcement time is offered once per user on this device.
                                if (!TextUtils.isEmpty(time) && !hasShown(time)) {
                                    notice = new Announcement(data);
                                }
                            }
                        }

                        // This is reached for any parsed response, including one with a non-200
                        // code, so the listener still fires, with notice null.
                        noticeFetched = true;
                        finishCallback.onFinish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        noticeFetched = true;
                        finishCallback.onFinish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        noticeFetched = true;
                        finishCallback.onFinish();
                    }
                });
    }

    /**
     * The key joins uid and time with an underscore: uid "42" and time "7" give "42_7". The first
     * call finds nothing, stores the time and returns false. Later calls with the same pair find
     * it and return true.
     */
    public boolean hasShown(String time) {
        // 对比上次obtime
        String uid = SdkContext.getInstance().getUserInfo().getUid();

        String key = uid + "_" + time;
        String obTime = SdkContext.getInstance().get(key, "");

        if (TextUtils.isEmpty(obTime)) {
            SdkContext.getInstance().setProperty(key, time);
        } else {
            return true;
        }

        return false;

    }

    private void requestState() {
        if (!OperateCenter.getInstance().isLogin()) {
            return;
        }

        HttpClient httpClient = new HttpClient();
        String url = buildUrl(ApiUrls.complaintNewUrl);

        httpClient.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                int resultCode = response.optInt("code");

                // Any code other than 200 leaves the state disabled. That includes a missing code,
                // which optInt reads as 0.
                if (resultCode == 200) {
                    stateEnabled = true;
                } else {
                    stateEnabled = false;
                }
                stateFetched = true;
                finishCallback.onFinish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                // A network or parse failure still counts as fetched. stateEnabled is left as it
                // was, which is false unless an earlier response set it.
                super.onFailure(statusCode, headers, responseString, throwable);
                stateFetched = true;
                finishCallback.onFinish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                stateFetched = true;
                finishCallback.onFinish();
            }
        });
    }

    private String buildUrl(String url) {
        String gameKey = SdkContext.getInstance().getGameInfo().getGameKey();
        String state = SdkContext.getInstance().getUserInfo().getState();
        // The template's first two format specifiers receive the game key and the user state.
        // Every "|" in the built URL is then percent-encoded, so a state "a|b" becomes "a%7Cb".
        return String.format(url, gameKey, state).replace("|", "%7C");
    }

    private interface FinishCallback {
        void onFinish();
    }

    public interface ResultListener {
        void onResult(boolean stateEnabled, Announcement notice);
    }
}
