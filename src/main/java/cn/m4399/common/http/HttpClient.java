package cn.m4399.common.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import cn.m4399.recharge.utils.common.Logger;

/**
 * The SDK's HTTP client: asynchronous calls, answered on the calling thread's looper.
 */
public class HttpClient {

    private static final int TIMEOUT = 15000;

    private final AsyncHttpClient client;

    public HttpClient() {
        client = new AsyncHttpClient();
        client.setTimeout(TIMEOUT);
    }

    public void post(String url, RequestParams params, ResponseHandlerInterface handler) {
        Logger.debug("POST %s %s", url, params);
        client.post(url, params, handler);
    }

    public RequestHandle get(String url, ResponseHandlerInterface handler) {
        Logger.debug("GET %s", url);
        return client.get(url, handler);
    }
}
