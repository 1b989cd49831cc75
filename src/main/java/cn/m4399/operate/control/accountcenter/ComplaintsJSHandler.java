package cn.m4399.operate.control.accountcenter;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * JS object "CommitComplaintsSuccess" of the feedback pages.
 */
public class ComplaintsJSHandler {
    private ComplaintsListener listener;
    private Handler handler = new Handler(Looper.getMainLooper());

    public void setListener(ComplaintsListener listener) {
        this.listener = listener;
    }

    // Called by the page on the JS thread, the listener runs on the main thread.
    @JavascriptInterface
    public void onCommitSuccess() {
        // The listener is read when the task runs, so one set or cleared in between is what
        // counts.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCommitSuccess();
                }
            }
        });
    }
}
