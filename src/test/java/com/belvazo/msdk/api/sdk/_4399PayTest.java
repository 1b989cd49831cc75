package com.belvazo.msdk.api.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.TestSdk;
import cn.m4399.operate.OperateCenter;
import cn.m4399.recharge.RechargePages;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;

import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.SQResultListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

import standin.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's pay call through the adapter: the recharge pages and the codes the host hears.
 */
@RunWith(RobolectricTestRunner.class)
public class _4399PayTest {
    private ServerStandIn server;
    private FragmentActivity game;
    private _4399 platform;
    private final AtomicReference<String> answer = new AtomicReference<>();

    private SQResultListener listener(final AtomicReference<String> to) {
        return new SQResultListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                to.set("success");
            }

            @Override
            public void onFailture(int code, String msg) {
                to.set(code + " " + msg);
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        server = TestSdk.startServer();
        TestSdk.grantPermissions();
        game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AtomicReference<String> inited = new AtomicReference<>();
        platform = new _4399(game, new InitBean("1", TestSdk.GAME_KEY, "游戏", 0, 0), listener(inited));
        platform.init(game);
        assertEquals("success", TestSdk.await(inited));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void pay(String data) {
        answer.set(null);
        platform.pay(game, "o1", "", "", "s1", "", "", "r1", "", 1, 50f, 10, "moid-1", data, listener(answer));
    }

    // The pages the pay opened, up to the end the host hears after "back to game"
    private String payOnPages(boolean pay, boolean paid) throws Exception {
        Intent[] started = new Intent[1];
        TestSdk.idleUntil(() -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        ActivityController<RechargeActivity> pages = Robolectric.buildActivity(RechargeActivity.class, started[0]).setup();
        RechargeActivity activity = pages.get();
        if (pay) {
            RechargePages.click(activity, "goto_pay");
            RechargePages.await(activity, PayResultFragment.class);
            if (paid) {
                server.pay.markPaid(server.pay.getOrders().get(server.pay.getOrders().size() - 1).porder);
            }
        }
        RechargePages.click(activity, "nav_left");
        TestSdk.idleUntil(() -> activity.isFinishing());
        pages.pause().stop().destroy();
        return TestSdk.await(answer);
    }

    @Test
    public void payMapsTheRechargeEnd() throws Exception {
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
        assertEquals("500游戏币", server.pay.getOrders().get(1).param("subject"));
    }
}
