package com.belvazo.msdk.api.sdk;

import android.content.Intent;

import cn.m4399.operate.TestSdk;
import cn.m4399.operate.OperateCenter;
import cn.m4399.recharge.RechargePages;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;



import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's pay call through the adapter: the recharge pages and the codes the host hears.
 */
@RunWith(RobolectricTestRunner.class)
public class _4399PayTest extends AdapterHostCase {

    /**
     * Clears the last answer first, so a later get or await sees only this pay's end. The amount
     * is 50 yuan at 10 coins per yuan, which makes 500 coins.
     */
    private void pay(String data) {
        answer.set(null);
        platform.pay(game, "o1", "", "", "s1", "", "", "r1", "", 1, 50f, 10, "moid-1", data, listener(answer));
    }

    // The pages the pay opened, up to the end the host hears after "back to game"
    private String payOnPages(boolean pay, boolean paid) throws Exception {
        Intent[] started = new Intent[1];
        // The recharge page is started from the game some time after the pay call. The one-slot
        // array lets the lambda keep the intent it found.
        TestSdk.idleUntil(() -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        ActivityController<RechargeActivity> pages = Robolectric.buildActivity(RechargeActivity.class, started[0]).setup();
        RechargeActivity activity = pages.get();
        if (pay) {
            RechargePages.click(activity, "goto_pay");
            RechargePages.await(activity, PayResultFragment.class);
            if (paid) {
                // The last order is the one goto_pay just made. Marking it paid before going back
                // turns the end into success.
                server.pay.markPaid(server.pay.getOrders().get(server.pay.getOrders().size() - 1).porder);
            }
        }
        // Going back to the game finishes the pages. The host's answer is awaited only after their
        // whole lifecycle has run.
        RechargePages.click(activity, "nav_left");
        TestSdk.idleUntil(() -> activity.isFinishing());
        pages.pause().stop().destroy();
        return TestSdk.await(answer);
    }

    @Test
    public void payMapsTheRechargeEnd() throws Exception {
        // Logged out, the pay answers 201 during the call itself, which is why get is enough here
        // and no await is needed.
        OperateCenter.getInstance().logout();
        pay("{\"productName\":\"元宝\"}");
        assertEquals("201 未登陆，请先登陆", answer.get());

        assertNotNull(TestSdk.login(game, "player1"));
        pay("{\"productName\":\"元宝\"}");
        assertEquals("205 用户取消充值", payOnPages(false, false));
        pay("{\"productName\":\"元宝\"}");
        assertEquals("203 充值失败", payOnPages(true, false));

        // Data that is not JSON: no product name (the amount in coins stands for it), and it still pays
        pay("not json");
        assertEquals("success", payOnPages(true, true));
        // Only the two runs that pressed goto_pay made orders, so index 1 is this one. Its subject
        // is 50 × 10 = 500 coins.
        assertEquals("500游戏币", server.pay.getOrders().get(1).param("subject"));
    }
}
