package cn.m4399.recharge;

import cn.m4399.operate.config.ApiUrls;

/**
 * 充值环境：正式服或测试服
 */
public class RechargeSettings {
    private static RechargeSettings instance = new RechargeSettings();

    public static RechargeSettings getInstance() {
        return instance;
    }

    /**
     * Production unless the SDK was pointed at the test server.
     */
    public boolean isProd() {
        // Read on every call, so switching ApiUrls.debugMode takes effect at once.
        return !ApiUrls.debugMode;
    }
}
