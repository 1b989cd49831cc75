/*
 * Checks that screens and callers use to tell whether the SDK's configuration and session data are
 * still present.
 */
package cn.m4399.operate.util;

import android.app.Activity;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.recharge.utils.common.Logger;

public class ActivityGuard {

    /**
     * Returns true when the page should stop. A null activity or application context is only
     * logged. A missing config also shows a toast and finishes the activity.
     */
    public static boolean checkPageExpired(Activity activity) {
        if (activity == null || activity.getApplicationContext() == null) {
            Logger.error("页面已过期~");
            return true;
        }
        if (OperateCenter.getInstance().getConfig() == null) {
            ToastUtil.show(activity, "页面已过期");
            activity.finish();
            return true;
        }
        return false;
    }

    /**
     * True when any one of the config, game, device or user info is null.
     */
    public static boolean isConfigMissing() {
        return OperateCenter.getInstance().getConfig() == null
                || SdkContext.getInstance().getGameInfo() == null
                || SdkContext.getInstance().getDeviceInfo() == null
                || SdkContext.getInstance().getUserInfo() == null;
    }

}
