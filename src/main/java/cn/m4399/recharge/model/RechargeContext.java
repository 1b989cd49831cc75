package cn.m4399.recharge.model;

/**
 * 充值全局上下文：当前订单与充值模式。Mode -1 disables the restricted channels.
 */
public class RechargeContext {
    /**
     * Single instance. getOrder always returns the AccountManager singleton, not a stored order.
     */
    private static RechargeContext instance = new RechargeContext();

    /**
     * Set from pay_config "mode" on each load; it is 0 before any load and when "mode" is absent.
     */
    private int mode;
    /**
     * The result of the pay now shown, null before any; and the order whose coupon it locked.
     */
    private PayResult payResult;
    private AccountManager lockedOrder;

    public static RechargeContext getInstance() {
        return instance;
    }

    public AccountManager getOrder() {
        return AccountManager.getInstance();
    }

    public String getProductName() {
        return getOrder().getProductName();
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public PayResult getPayResult() {
        return payResult;
    }

    public void setPayResult(PayResult payResult) {
        this.payResult = payResult;
    }

    public AccountManager getLockedOrder() {
        return lockedOrder;
    }

    public void setLockedOrder(AccountManager lockedOrder) {
        this.lockedOrder = lockedOrder;
    }
}
