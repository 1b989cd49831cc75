package cn.m4399.recharge.core;

/**
 * 默认支付渠道
 */
public final class ChannelConfig {
    /**
     * Static access only; the id lives in ConfigHolder and changes with each load.
     */
    private ChannelConfig() {
    }

    /**
     * sdk id of the default channel from pay_config, -1 without one.
     */
    public static int getChannelId() {
        return ConfigHolder.getInstance().getDefaultChannelId();
    }
}
