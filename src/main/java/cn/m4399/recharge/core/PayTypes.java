package cn.m4399.recharge.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 支付渠道 sdk id 常量
 */
public final class PayTypes {
    private PayTypes() {
    }

    /**
     * 未单独注册的卡类支付方式
     */
    public static final int DEFAULT_TYPE = 1;

    /**
     * 发送短信前需用户确认的渠道（与 79 相同处理）
     */
    public static final int SMS_CONFIRM_ID = 86;

    /**
     * 短信计费渠道，支付前需要发短信权限
     */
    public static final Set<Integer> SMS_SDK_IDS = unmodifiable(79, 80, SMS_CONFIRM_ID);

    /**
     * 多卡支付页面中的充值卡渠道，按展示顺序
     */
    public static final int[] CARD_CHANNELS = {116, 117, 118};

    /**
     * 充值模式为 -1 时不可用的渠道
     */
    public static final Set<Integer> RESTRICTED_SDK_IDS = unmodifiable(72);

    public static final int HIGHLIGHTED_SDK_ID = 222;

    /**
     * 交给宿主处理的渠道：网页支付
     */
    public static final Set<Integer> SPECIAL_SDK_IDS = unmodifiable(73, 74, 75);

    /**
     * 交给宿主处理的渠道：充值卡
     */
    public static final Set<Integer> EXTRA_SPECIAL_SDK_IDS = unmodifiable(116, 117, 118, DEFAULT_TYPE);

    /**
     * Returns a read-only set, so no caller can change these shared constants; a repeated id
     * counts once.
     */
    private static Set<Integer> unmodifiable(Integer... ids) {
        return Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(ids)));
    }
}
