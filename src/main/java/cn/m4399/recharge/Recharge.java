package cn.m4399.recharge;

import android.content.pm.ActivityInfo;

import cn.m4399.operate.OperateCenter;

/**
 * 充值模块的全局设置：屏幕方向
 */
public class Recharge {
    /**
     * Created eagerly when the class loads, and shared by every caller.
     */
    private static Recharge instance = new Recharge();

    public static Recharge getInstance() {
        return instance;
    }

    /**
     * The game's configured orientation is a landscape one.
     */
    public boolean isLandscape() {
        // The config is read on every call, so a later change is seen. Any other orientation,
        // sensor or unspecified included, is not landscape.
        int orientation = OperateCenter.getInstance().getConfig().getOrientation();
        return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    }
}
