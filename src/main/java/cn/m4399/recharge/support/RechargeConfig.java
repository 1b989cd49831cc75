package cn.m4399.recharge.support;

import cn.m4399.recharge.model.AccountManager;
import cn.m4399.recharge.model.CouponHelper;

/**
 * 渠道选择页的设置
 */
public class RechargeConfig {
    /**
     * Created with the class, so getInstance never returns null.
     */
    private static RechargeConfig instance = new RechargeConfig();

    private boolean highlightCollapsed;

    public static RechargeConfig getInstance() {
        return instance;
    }

    /**
     * Position of the order's chosen coupon in its coupon list, -1 without one.
     */
    public int getCouponChoice() {
        CouponHelper store = AccountManager.getInstance().getCouponStore();
        // Gives -1 whenever the selected coupon is not found in the list, which covers the case of
        // no selection.
        return store.getCouponList().indexOf(store.getSelectedCoupon());
    }

    /**
     * 高亮渠道在列表中是否收起（pay_config 的 "collapse_highlight"）
     */
    public boolean isHighlightCollapsed() {
        return highlightCollapsed;
    }

    public void setHighlightCollapsed(boolean highlightCollapsed) {
        this.highlightCollapsed = highlightCollapsed;
    }
}
