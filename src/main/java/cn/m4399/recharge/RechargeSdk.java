package cn.m4399.recharge;

/**
 * 充值模块的全局开关：是否支持超额充值
 */
public class RechargeSdk {
    private static RechargeSdk instance = new RechargeSdk();

    /**
     * False until setExcessSupported is called. It is one flag for the whole process.
     */
    private boolean excessSupported;

    public static RechargeSdk getInstance() {
        return instance;
    }

    public boolean isExcessSupported() {
        return excessSupported;
    }

    public void setExcessSupported(boolean excessSupported) {
        this.excessSupported = excessSupported;
    }
}
