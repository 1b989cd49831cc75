package cn.m4399.recharge.support;

/**
 * 充值过程中记住的状态：验证成功的手机号，以及高亮渠道已被收起的标记
 */
public final class RechargeState {
    /**
     * Static, so the value lasts as long as the process, across recharge pages.
     */
    private static String phone;
    /**
     * Once set, nothing here clears it.
     */
    private static boolean marked;

    private RechargeState() {
    }

    public static String getPhone() {
        return phone;
    }

    public static void setPhone(String phone) {
        RechargeState.phone = phone;
    }

    public static void mark() {
        marked = true;
    }

    public static boolean isMarked() {
        return marked;
    }
}
