package cn.m4399.recharge.core;

import android.util.SparseArray;

import cn.m4399.recharge.model.PayChannel;

/**
 * 各支付渠道的短信设置（按 sdk id）
 */
public final class PayChannels {
    /**
     * Replaced whole on each pay_config load. It is empty until then, so get returns null.
     */
    private static SparseArray<PayChannel> channels = new SparseArray<PayChannel>();

    private PayChannels() {
    }

    public static void setChannels(SparseArray<PayChannel> channels) {
        PayChannels.channels = channels;
    }

    /**
     * null when pay_config has no such channel.
     */
    public static PayChannel get(int sdkId) {
        return channels.get(sdkId);
    }
}
