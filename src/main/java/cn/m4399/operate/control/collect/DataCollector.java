package cn.m4399.operate.control.collect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.config.ApiUrls;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.recharge.utils.common.Logger;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Collects the play time: while the online config's "collect_switch" is 1, it reports how long
 * the game has been running every few minutes, until destroyed.
 */
public class DataCollector {
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    private static final long INTERVAL = 5 * 60 * 1000;

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set once at construction, so each report sends the total seconds since then, not since the
     * last report.
     */
    private long startTime;
    private boolean running = false;

    private Runnable reportTask = new Runnable() {
        @Override
        public void run() {
            report();
            // Reposts itself, so reports repeat every INTERVAL until destroy removes the task.
            handler.postDelayed(this, INTERVAL);
        }
    };

    public DataCollector(Context context) {
        startTime = System.currentTimeMillis();
    }

    /**
     * @param operateConfig the operate_config of the online config; null stops collecting
     */
    public void setOperateConfig(JSONObject operateConfig) {
        boolean enabled = operateConfig != null && operateConfig.optInt("collect_switch") == 1;
        // The running flag stops a second enabled config from starting a second chain of reports.
        // The first report comes one INTERVAL after enabling.
        if (enabled && !running) {
            running = true;
            handler.postDelayed(reportTask, INTERVAL);
        } else if (!enabled) {
            // Disabling stops the chain. A later enabled config starts it again, with duration
            // still counted from construction.
            destroy();
        }
    }

    private void report() {
        SdkContext ctx = SdkContext.getInstance();
        RequestParams params = new RequestParams();
        params.put("device", ctx.getDeviceJson());
        params.put("state", ctx.getUserInfo().getState());
        // Whole seconds, e.g. 610000 ms after start is sent as "610".
        params.put("duration", String.valueOf((System.currentTimeMillis() - startTime) / 1000));
        new HttpClient().post(ApiUrls.collectUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.debug("Collect: %s", response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                Logger.debug("Collect failed: %d", statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Logger.debug("Collect failed: %d", statusCode);
            }
        });
    }

    public void destroy() {
        running = false;
        handler.removeCallbacks(reportTask);
    }
}
