package cn.m4399.recharge.model;

/**
 * 订单支付状态，code 为本地记录中保存的值
 */
public enum OrderState {
    /**
     * These codes are saved in the pay_order state column; changing them makes saved records read
     * differently.
     */
    SUBMITTED(0), SUCCESS(1), FAILED(2);

    private final int code;

    OrderState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * An unknown code reads as SUBMITTED.
     */
    public static OrderState fromCode(int code) {
        for (OrderState state : values()) {
            if (state.code == code) {
                return state;
            }
        }
        return SUBMITTED;
    }
}
