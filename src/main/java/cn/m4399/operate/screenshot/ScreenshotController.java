/*
 * Starts a capture with the consent result, shows a progress toast, and turns the capturer's
 * success or failure callbacks into messages on a handler. That handler then opens the share
 * dialog or shows a failure toast. The callbacks come from the capturer's background thread, so
 * the handler moves this UI work onto the thread that built the controller.
 */
package cn.m4399.operate.screenshot;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class ScreenshotController {

    private ScreenCapturer capturer;
    private Activity mActivity;

    public ScreenshotController(Activity activity) {
        mActivity = activity;
        capturer = new ScreenCapturer(mActivity);
    }

    public ScreenCapturer getCapturer() {
        return capturer;
    }

    public void startCapture(int resultCode, Intent data) {
        ToastUtil.show(mActivity, ResourceUtils.getString("m4399_ope_screenshot_ing"));
        // Each callback only posts a message code; no UI work happens on the capture thread.
        capturer.capture(resultCode, data, new CaptureCallback() {
            @Override
            public void onSuccess() {
                mHandler.sendEmptyMessage(2002);
            }

            @Override
            public void onFailure() {
                mHandler.sendEmptyMessage(2003);
            }
        });
    }

    public interface CaptureCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Bound to the looper of the thread that constructs this controller; 2002 opens the share
     * dialog without the warning overlay, 2003 shows the failure toast, and other codes are
     * ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2002:
                    ShareDialog.show(mActivity, false);
                    break;
                case 2003:
                    ToastUtil.show(mActivity, ResourceUtils.getString("m4399_ope_screenshot_failure"));
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
