package cn.m4399.recharge.ui.fragment.other;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import cn.m4399.common.permission.AuthActivity;
import cn.m4399.operate.TestSdk;
import cn.m4399.recharge.RechargePages;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.RechargeContext;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import standin.PayHandlers;

import static cn.m4399.recharge.RechargePages.await;
import static cn.m4399.recharge.RechargePages.click;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * SMS channels and the QQ wallet: the order, then the timer page that polls the pay-notify call
 * once a second until the channel's timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsPayTest {
    private RechargePages pages;

    @Before
    public void setUp() throws Exception {
        pages = new RechargePages();
        pages.channel(79, "移动短信", "10,20", 3).channel(80, "联通短信", "20", 3).channel(39, "QQ钱包", "1-500", 3);
    }

    @After
    public void tearDown() {
        pages.server.stop();
    }

    // Moves the clock a second at a time, letting each poll's answer arrive, until the result page shows
    private PayResult pollUntilResult(RechargeActivity activity) throws Exception {
        for (int i = 0; i < 10 && !(RechargePages.current(activity) instanceof PayResultFragment); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
        await(activity, PayResultFragment.class);
        return RechargeContext.getInstance().getPayResult();
    }

    private RechargeActivity confirmSms() throws Exception {
        RechargeActivity activity = pages.defaultChannel(79).start("4001").recharge(10);
        click(activity, "goto_pay");
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(ResourceUtils.getViewId("alert_sure")).performClick();
        await(activity, SmsTimerFragment.class);
        return activity;
    }

    @Test
    public void smsOrderIsSentAndEndsPaid() throws Exception {
        RechargeActivity activity = confirmSms();
        PayHandlers.Order order = pages.server.pay.getOrders().get(0);
        ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("106579", sms.getDestinationAddress());
        assertEquals("PAY " + order.porder + " 10", sms.getText());

        pages.server.pay.markPaid(order.porder);
        PayResult result = pollUntilResult(activity);
        assertEquals(9000, result.getCode());
        assertEquals(order.porder, result.getOrderNo());
    }

    @Test
    public void unpaidSmsOrderTimesOutInProcess() throws Exception {
        RechargeActivity activity = confirmSms();
        assertEquals(9002, pollUntilResult(activity).getCode());
        assertEquals(3, pages.server.getRequests(PayHandlers.PAY_NOTIFY).size());
    }

    private RechargeActivity payByQqWallet() throws Exception {
        ComponentName wallet = new ComponentName("com.tencent.mobileqq", "Wallet");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("mqqapi");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(wallet);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(wallet, filter);
        RechargeActivity activity = pages.defaultChannel(39).start("4002").recharge(10);
        click(activity, "goto_pay");
        await(activity, SmsTimerFragment.class);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("mqqapi://forward/url?src_type=web&version=1&porder="
                + pages.server.pay.getOrders().get(0).porder, opened.getDataString());
        return activity;
    }

    @Test
    public void qqWalletAnsweredUnpaidFails() throws Exception {
        assertEquals(6002, pollUntilResult(payByQqWallet()).getCode());
    }

    @Test
    public void qqWalletNeverAnsweredIsInProcess() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        pages.server.handle(PayHandlers.PAY_NOTIFY, request -> {
            release.await();
            return null;
        });
        try {
            PayResult result = pollUntilResult(payByQqWallet());
            assertEquals(3002, result.getCode());
            assertEquals(true, result.isProcessing());
        } finally {
            release.countDown();
        }
    }

    @Test
    public void refusedSmsPermissionShowsTheRationale() throws Exception {
        // 80 does not take 10 yuan, so it pays by SMS after the permission
        RechargeActivity activity = pages.defaultChannel(80).start("4003").recharge(10);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SEND_SMS);
        click(activity, "goto_pay");
        Intent ask = shadowOf(activity).getNextStartedActivity();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, ask).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(auth).getLastRequestedPermission();
        auth.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        TestSdk.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(ResourceUtils.getString("m4399_rationale_sms_pay"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, pages.server.pay.getOrders().size());
    }
}
