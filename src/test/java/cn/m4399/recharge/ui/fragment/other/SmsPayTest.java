package cn.m4399.recharge.ui.fragment.other;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import static cn.m4399.recharge.RechargePages.view;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * SMS channels and the QQ wallet: the order, then the timer page that polls the pay-notify call
 * once a second until the channel's timeout. And WeChat pay, which needs its payment module.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsPayTest {
    private RechargePages pages;

    @Before
    public void setUp() throws Exception {
        pages = new RechargePages();
        // Each channel has a timeout of 3. unpaidSmsOrderTimesOutInProcess expects exactly three
        // polls, one a second.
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
        // SMS pay asks for confirmation in a dialog first. Only its sure button sends the message.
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
        // The text is "PAY", the order number and the amount: 10 here.
        assertEquals("PAY " + order.porder + " 10", sms.getText());

        // Marked paid before polling starts, so the first poll already finds it paid.
        pages.server.pay.markPaid(order.porder);
        PayResult result = pollUntilResult(activity);
        assertEquals(9000, result.getCode());
        assertEquals(order.porder, result.getOrderNo());

        // The order history shows it paid
        click(activity, "go_help");
        await(activity, HelpFragment.class);
        click(activity, "nav_right_btn");
        await(activity, HistoryRecordFragment.class);
        ListView list = (ListView) view(activity, "lv_order_list");
        TestSdk.idleUntil(() -> list.getAdapter() != null);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("成功", ((TextView) row.findViewById(ResourceUtils.getViewId("tv_record_pstate"))).getText());
    }

    @Test
    public void leavingTheWaitReportsTheOrderInProcess() throws Exception {
        RechargeActivity activity = confirmSms();
        activity.onBackPressed();
        TestSdk.idleUntil(activity::isFinishing);
        // The activity is driven all the way to destroyed before the finish answer is read.
        pages.controller.pause().stop().destroy();
        assertEquals("false 9002", TestSdk.await(pages.finished));

        // Paid later: nothing polls for the pages that have gone
        pages.server.pay.markPaid(pages.server.pay.getOrders().get(0).porder);
        // Three seconds, the channel's timeout, run with the pages destroyed. There is no
        // assertion here; the rounds only have to run with nothing left on the gone pages.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void leavingTheWaitAfterAnotherAppStopsEveryPoll() throws Exception {
        RechargeActivity activity = confirmSms();
        // The payer looks at another app and comes back to the wait
        pages.controller.pause().stop().restart().resume();
        activity.onBackPressed();
        TestSdk.idleUntil(activity::isFinishing);
        pages.controller.pause().stop().destroy();
        assertEquals("false 9002", TestSdk.await(pages.finished));

        // The count is taken once the pages are destroyed. Four seconds is past the 3-second
        // timeout, so a poll left running after the restart would raise it.
        int polls = pages.server.getRequests(PayHandlers.PAY_NOTIFY).size();
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(polls, pages.server.getRequests(PayHandlers.PAY_NOTIFY).size());
    }

    @Test
    public void unpaidSmsOrderTimesOutInProcess() throws Exception {
        RechargeActivity activity = confirmSms();
        assertEquals(9002, pollUntilResult(activity).getCode());
        // A timeout of 3 at one poll a second gives exactly 3 pay-notify requests, with none after
        // the timeout.
        assertEquals(3, pages.server.getRequests(PayHandlers.PAY_NOTIFY).size());
    }

    @Test
    public void lastPollFailingAfterTheTimeoutChangesNoResult() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        pages.server.handle(PayHandlers.PAY_NOTIFY, request -> {
            // The poll of the last second answers after the timeout, and fails
            if (pages.server.getRequests(PayHandlers.PAY_NOTIFY).size() == 3) {
                release.await();
            }
            return null;
        });
        RechargeActivity activity = confirmSms();
        try {
            assertEquals(9002, pollUntilResult(activity).getCode());
        } finally {
            release.countDown();
        }
        // These rounds deliver the late failed answer, which must not replace the 9002 already
        // reported.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(9002, RechargeContext.getInstance().getPayResult().getCode());
    }

    private RechargeActivity payByQqWallet() throws Exception {
        ComponentName wallet = new ComponentName("com.tencent.mobileqq", "Wallet");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("mqqapi");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The wallet activity and its mqqapi VIEW filter let the wallet intent resolve to an
        // installed app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(wallet);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(wallet, filter);
        RechargeActivity activity = pages.defaultChannel(39).start("4002").recharge(10);
        click(activity, "goto_pay");
        await(activity, SmsTimerFragment.class);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The order number is the last query parameter of the wallet link.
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
        // Every poll blocks, so none answers before the timeout, which ends in 3002 with the
        // result still processing.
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
    public void weChatPayGoesOnOnceItsModuleIsInstalled() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // The WeChat package has to be installed for the channel to go on at all.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        RechargeActivity activity = pages.channel(89, "微信支付", "1-500", 3).defaultChannel(89).start("4004").recharge(10);
        // The first press installs the module, the next one pays
        click(activity, "goto_pay");
        // The first press places no order.
        assertEquals(0, pages.server.pay.getOrders().size());
        click(activity, "goto_pay");
        await(activity, PayResultFragment.class);
        assertEquals("89", pages.server.pay.getOrders().get(0).param("pay_channel"));
    }

    @Test
    public void refusedSmsPermissionShowsTheRationale() throws Exception {
        // 80 does not take 10 yuan, so it pays by SMS after the permission
        RechargeActivity activity = pages.defaultChannel(80).start("4003").recharge(10);
        // SEND_SMS is denied before the press, so the press goes through AuthActivity.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SEND_SMS);
        click(activity, "goto_pay");
        Intent ask = shadowOf(activity).getNextStartedActivity();
        // AuthActivity is built from the intent the press started, so its permission request can
        // be answered as denied.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, ask).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(auth).getLastRequestedPermission();
        auth.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        TestSdk.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(ResourceUtils.getString("m4399_rationale_sms_pay"), ShadowToast.getTextOfLatestToast());
        // A refused permission places no order.
        assertEquals(0, pages.server.pay.getOrders().size());
    }
}
