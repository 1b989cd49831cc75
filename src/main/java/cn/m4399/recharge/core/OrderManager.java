package cn.m4399.recharge.core;

import android.util.SparseArray;

import cn.m4399.recharge.model.RechargeOrder;

/**
 * 各支付渠道的支付说明（按 sdk id），以及当前充值金额
 */
public final class OrderManager {
    /**
     * Replaced whole by setOrders on each pay_config load. It starts empty, so getOrder returns
     * null before any load.
     */
    private static SparseArray<RechargeOrder> orders = new SparseArray<RechargeOrder>();
    /**
     * Amount as text; ChannelStore.filterChannels checks every channel against it.
     */
    private static String money = "";

    private OrderManager() {
    }

    public static void setOrders(SparseArray<RechargeOrder> orders) {
        OrderManager.orders = orders;
    }

    /**
     * null when pay_config has no such channel.
     */
    public static RechargeOrder getOrder(int sdkId) {
        return orders.get(sdkId);
    }

    public static void setMoney(String money) {
        OrderManager.money = money;
    }

    public static String getMoney() {
        return money;
    }
}
