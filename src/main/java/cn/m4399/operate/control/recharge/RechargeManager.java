package cn.m4399.operate.control.recharge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.m4399.common.ApiCallback;
import cn.m4399.common.ApiResult;
import cn.m4399.operate.OperateCenter;
import cn.m4399.recharge.RechargeSdk;
import cn.m4399.recharge.core.OrderManager;
import cn.m4399.recharge.model.AccountManager;
import cn.m4399.recharge.model.CouponHelper;
import cn.m4399.recharge.model.RechargeContext;
import cn.m4399.recharge.support.ChannelStore;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.json.JSONObject;

/**
 * 充值入口：保存初始化下发的支付配置，建立当前订单并打开充值页面。
 */
public class RechargeManager {
    /**
     * Result code for a recharge asked for while no user is logged in.
     */
    public static final int CODE_NOT_LOGIN = 68;

    /**
     * The listener of the recharge now open; the pages report to it through finishRecharge.
     */
    private static OperateCenter.OnRechargeFinishedListener listener;

    public RechargeManager(Context context) {
        // The game's config decides whether an excess recharge is allowed
        setSupportExcess(OperateCenter.getInstance().getConfig().isSupporExcess());
    }

    public void setPayConfig(JSONObject payConfig) {
        ChannelStore.load(payConfig);
    }

    public void setSupportExcess(boolean isSupport) {
        RechargeSdk.getInstance().setExcessSupported(isSupport);
    }

    /**
     * @param mark        the game's order mark
     * @param productName the product shown as the order's subject
     */
    public void recharge(Context context, int amount, String mark, String productName,
                         OperateCenter.OnRechargeFinishedListener l) {
        if (!OperateCenter.getInstance().isLogin()) {
            l.onRechargeFinished(false, CODE_NOT_LOGIN, ResourceUtils.getString("m4399_ope_error_unlogin"));
            return;
        }

        Logger.log("Recharge: [%d, %s, %s]", amount, mark, productName);
        AccountManager.getInstance().init(amount, mark, productName);
        // A new order starts with no channel picked and no pay result; each channel is labelled
        // for the amount, as the main page reads the labels before the channel list opens.
        OrderManager.setMoney(String.valueOf(amount));
        ChannelStore.filterChannels(-1);
        RechargeContext.getInstance().setPayResult(null);
        RechargeContext.getInstance().setLockedOrder(null);
        listener = l;

        // The pages open once the user's coupons are known, usable when the amount reaches their limit.
        final Context ctx = context;
        final int money = amount;
        AccountManager.getInstance().getCouponStore().queryCoupons(new ApiCallback() {
            @Override
            public void onResult(ApiResult result) {
                Logger.log("Query coupons for recharge: %s", result);
                openPages(ctx);
            }
        }, new CouponHelper.CouponChecker() {
            @Override
            public boolean isUsable(int requiredMoney, int payoff) {
                return requiredMoney <= money;
            }
        });
    }

    private void openPages(Context context) {
        Intent intent = new Intent(context, RechargeActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Reports the end of the open recharge once; later calls do nothing.
     */
    public static void finishRecharge(boolean success, int code, String message) {
        OperateCenter.OnRechargeFinishedListener l = listener;
        listener = null;
        if (l != null) {
            l.onRechargeFinished(success, code, message);
        }
    }
}
