package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.widget.EditText;

import cn.m4399.operate.TestSdk;
import cn.m4399.recharge.RechargePages;
import cn.m4399.recharge.model.RechargeContext;
import cn.m4399.recharge.support.RechargeState;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.PayHandlers;

import static cn.m4399.recharge.RechargePages.await;
import static cn.m4399.recharge.RechargePages.click;
import static cn.m4399.recharge.RechargePages.text;
import static cn.m4399.recharge.RechargePages.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The captcha (Wo) confirm page: the code sent to the typed phone pays the order.
 */
@RunWith(RobolectricTestRunner.class)
public class WoCfmFragmentTest {
    /**
     * The refused number below differs from this one only in its first digit.
     */
    private static final String PHONE = "13800001111";
    private RechargePages pages;

    @Before
    public void setUp() throws Exception {
        pages = new RechargePages();
        pages.channel(80, "联通沃支付", "10,20", 15).defaultChannel(80);
    }

    @After
    public void tearDown() {
        pages.server.stop();
    }

    // The confirm page with the code sent to PHONE
    private RechargeActivity requestCaptcha() throws Exception {
        RechargeActivity activity = pages.start("5001").recharge(10);
        click(activity, "goto_pay");
        await(activity, WoCfmFragment.class);
        // The page shows the 10 asked, one of channel 80's amounts.
        assertEquals("10", text(activity, "sum"));

        ((EditText) view(activity, "edt_tel")).setText(PHONE);
        assertTrue(view(activity, "btn_get_captcha").isEnabled());
        click(activity, "btn_get_captcha");
        TestSdk.idleUntil(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // Once the code is sent, the phone field is locked, so the code stays tied to PHONE.
        assertFalse(view(activity, "edt_tel").isEnabled());
        return activity;
    }

    private void submit(RechargeActivity activity, String captcha) {
        ((EditText) view(activity, "edt_captcha")).setText(captcha);
        click(activity, "goto_pay");
    }

    @Test
    public void rightCodeAfterAWrongOnePaysAndRemembersThePhone() throws Exception {
        RechargeActivity activity = requestCaptcha();
        // Asking for the code already places the order, with the phone on it.
        PayHandlers.Order order = pages.server.pay.getOrders().get(0);
        assertEquals(PHONE, order.param("phone"));

        submit(activity, "wrong");
        TestSdk.idleUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code clears the field for retyping and leaves the page open.
        assertEquals("", text(activity, "edt_captcha"));

        submit(activity, pages.server.pay.sentCaptcha(PHONE));
        await(activity, PayResultFragment.class);
        assertEquals(9002, RechargeContext.getInstance().getPayResult().getCode());
        assertEquals(order.porder, text(activity, "pay_eorder"));
        // The paying phone is kept in RechargeState.
        assertEquals(PHONE, RechargeState.getPhone());
    }

    @Test
    public void aNumberTheServerRefusesCanBeCorrected() throws Exception {
        RechargeActivity activity = pages.start("5002").recharge(10);
        click(activity, "goto_pay");
        await(activity, WoCfmFragment.class);
        ((EditText) view(activity, "edt_tel")).setText("23800001111");
        click(activity, "btn_get_captcha");
        TestSdk.idleUntil(() -> "手机号码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A number the server refuses leaves both the field and the button enabled, so the number
        // can be corrected and sent again.
        assertTrue(view(activity, "edt_tel").isEnabled());
        assertTrue(view(activity, "btn_get_captcha").isEnabled());

        ((EditText) view(activity, "edt_tel")).setText(PHONE);
        click(activity, "btn_get_captcha");
        TestSdk.idleUntil(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        submit(activity, pages.server.pay.sentCaptcha(PHONE));
        await(activity, PayResultFragment.class);
        assertEquals(PHONE, pages.server.pay.getOrders().get(0).param("phone"));
    }

    @Test
    public void checkThatDoesNotReachTheServerRearmsPay() throws Exception {
        RechargeActivity activity = requestCaptcha();
        String captcha = pages.server.pay.sentCaptcha(PHONE);
        // With the server down, the check fails before any answer comes back.
        pages.server.stop();

        submit(activity, captcha);
        TestSdk.idleUntil(() -> "网络异常，验证未完成，请重试".equals(ShadowToast.getTextOfLatestToast()));
        // Pay is enabled again, the typed code is kept and the page stays open, so a retry needs
        // no retyping.
        assertTrue(view(activity, "goto_pay").isEnabled());
        assertEquals(captcha, text(activity, "edt_captcha"));
        assertTrue(RechargePages.current(activity) instanceof WoCfmFragment);
    }
}
