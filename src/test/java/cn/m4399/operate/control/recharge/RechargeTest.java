package cn.m4399.operate.control.recharge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.recharge.RechargeSdk;
import cn.m4399.recharge.support.ChannelStore;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.ui.fragment.other.MainFragment;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.PayHandlers;
import standin.ServerStandIn;

import static cn.m4399.recharge.RechargePages.click;
import static cn.m4399.recharge.RechargePages.current;
import static cn.m4399.recharge.RechargePages.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A recharge from OperateCenter.recharge to the game's listener, against the payment stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    private ServerStandIn server;
    private FragmentActivity game;
    private ActivityController<RechargeActivity> pages;
    private Intent opened;
    private final AtomicReference<String> finished = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        server = TestSdk.startServer();
        // Coupon c5 takes 5 off and needs an amount of at least 10 ("5 满10元可用"). Channel 68 is
        // marked as taking coupons, so the default page applies it: 50 - 5 = 45.
        server.pay.addCoupon("c5", 5, 10, TestSdk.GAME_KEY);
        channels().getJSONObject("68").put("coupon", "1");
    }

    private JSONObject channels() throws Exception {
        return server.getInitHandlers().payConfig.getJSONObject("channels");
    }

    // A channel of the pay config like the stand-in's own, with these changes
    private JSONObject addChannel(String sdkId, String name, int rank, String... changes) throws Exception {
        // Parsing channel 68's text gives an independent copy, so the puts below never change
        // channel 68 itself. The changes are key/value pairs; an odd count throws at changes[i +
        // 1].
        JSONObject channel = new JSONObject(channels().getJSONObject("68").toString())
                .put("sdk_name", name).put("name", name).put("sdk_rank", rank);
        for (int i = 0; i < changes.length; i += 2) {
            channel.put(changes[i], changes[i + 1]);
        }
        channels().put(sdkId, channel);
        return channel;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // A fresh sign-in through the login page
    private void signIn() throws Exception {
        // Logging out first makes every sign-in go through the login page, whatever an earlier
        // test left signed in.
        OperateCenter.getInstance().logout();
        assertNotNull(TestSdk.login(game, "player1"));
    }

    private OperateCenter.OnRechargeFinishedListener listener() {
        // Joins the three values with spaces, e.g. "false 9002 订单已提交，正在处理", so one string
        // comparison checks them all.
        return (success, statusCode, result) -> finished.set(success + " " + statusCode + " " + result);
    }

    // Recharges and opens the pages the SDK started
    private RechargeActivity recharge(int amount) throws Exception {
        game = TestSdk.initSdk(null);
        signIn();
        OperateCenter.getInstance().recharge(game, amount, "mark-1", "元宝", listener());
        // getNextStartedActivity takes the intent off the queue, so it is kept the moment it shows
        // up. A second call would not return it again. The array lets the lambda write it.
        Intent[] started = new Intent[1];
        TestSdk.idleUntil(() -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        assertEquals(RechargeActivity.class.getName(), started[0].getComponent().getClassName());
        pages = Robolectric.buildActivity(RechargeActivity.class, started[0]).setup();
        return pages.get();
    }

    // Leaves the pages as the user does and waits for the game to hear the end
    private String leave(final Activity activity) throws Exception {
        // Tears the pages down only once they finish. The listener result is awaited only after
        // destroy.
        TestSdk.idleUntil(() -> activity.isFinishing());
        pages.pause().stop().destroy();
        return TestSdk.await(finished);
    }

    private PayHandlers.Order payFromMainPage(final RechargeActivity activity) throws Exception {
        click(activity, "goto_pay");
        TestSdk.idleUntil(() -> current(activity) instanceof PayResultFragment);
        // Exactly one order, so get(0) is the order this click made.
        assertEquals(1, server.pay.getOrders().size());
        return server.pay.getOrders().get(0);
    }

    @Test
    public void rechargeShowsTheOrderAndPaysAnUnpaidOrder() throws Exception {
        RechargeActivity activity = recharge(50);

        // The main page: account, product, amount less the best coupon, default channel
        assertTrue(current(activity) instanceof MainFragment);
        assertEquals("player1", text(activity, "rec_account"));
        assertEquals("元宝", text(activity, "product_name"));
        assertEquals("45", text(activity, "sum"));
        assertEquals("已抵扣5元", text(activity, "tv_coupon_url"));
        assertEquals("支付宝", text(activity, "main_channel"));

        PayHandlers.Order order = payFromMainPage(activity);
        assertEquals("68", order.param("pay_channel"));
        assertEquals("50", order.param("money"));
        // money is the full amount and pay_money is what is left after the coupon: 50 - 5 = 45.
        assertEquals("45", order.param("pay_money"));
        assertEquals("mark-1", order.param("pay_mark"));
        assertEquals("c5", order.param("coupon_id"));
        // The coupon stays locked while the order is open. Leaving an unpaid order unlocks it and
        // records 9002 as the reason.
        assertTrue(server.pay.isLocked("c5"));

        // Unpaid: in process, with the order number and the product
        assertEquals("处理中", text(activity, "pay_result_short"));
        assertEquals(order.porder, text(activity, "pay_eorder"));
        assertEquals("元宝", text(activity, "product_name"));

        click(activity, "nav_left");
        assertEquals("false 9002 订单已提交，正在处理", leave(activity));
        TestSdk.idleUntil(() -> !server.pay.isLocked("c5"));
        assertEquals("9002", server.pay.unlocks.get("c5"));
    }

    @Test
    public void anOrderPaidMeanwhileEndsInSuccess() throws Exception {
        RechargeActivity activity = recharge(50);
        PayHandlers.Order order = payFromMainPage(activity);

        // Marked paid before leaving, so the result is success and the used coupon is never
        // unlocked.
        server.pay.markPaid(order.porder);
        click(activity, "nav_left");
        assertEquals("true 9000 支付成功", leave(activity));
        assertFalse(server.pay.unlocks.containsKey("c5"));
    }

    @Test
    public void aRefusedOrderShowsTheFailureAndGivesTheCouponBack() throws Exception {
        // Set before recharge so the only order request gets the refusal. No order number is shown
        // for a refused order.
        server.override(PayHandlers.ORDER, ServerStandIn.answer(10103, "充值金额错误"));
        RechargeActivity activity = recharge(50);
        click(activity, "goto_pay");
        TestSdk.idleUntil(() -> current(activity) instanceof PayResultFragment);

        assertEquals("支付失败", text(activity, "pay_result_short"));
        assertEquals("充值金额错误", text(activity, "pay_result"));
        assertEquals(View.GONE, activity.findViewById(ResourceUtils.getViewId("pay_result_order_num")).getVisibility());
        click(activity, "nav_left");
        assertEquals("false 10103 充值金额错误", leave(activity));
        TestSdk.idleUntil(() -> !server.pay.isLocked("c5"));
    }

    @Test
    public void leavingWithoutPayingIsCancelled() throws Exception {
        RechargeActivity activity = recharge(50);
        click(activity, "nav_left");
        assertEquals("false 6001 用户取消充值", leave(activity));
        // Leaving from the main page never places an order.
        assertTrue(server.pay.getOrders().isEmpty());
    }

    @Test
    public void rechargeWhileSignedOutAnswers68() throws Exception {
        game = TestSdk.initSdk(null);
        OperateCenter.getInstance().logout();
        OperateCenter.getInstance().recharge(game, 50, "mark-1", "元宝", listener());
        // Read without waiting: when the user is signed out, the listener must already have been
        // called when recharge returns, and no page is started.
        assertEquals("false 68 未登录，请先登录", finished.get());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    // Opens the CommonActivity page the main page started by clicking the view
    private CommonActivity openCommonPage(RechargeActivity activity, String view, int type) {
        click(activity, view);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // -1 is returned when the extra is missing, so a page started without a type fails here.
        assertEquals(type, intent.getIntExtra("fragment_type", -1));
        // Kept so closeCommonPage can hand back the result for this very request.
        opened = intent;
        return Robolectric.buildActivity(CommonActivity.class, intent).setup().get();
    }

    // The page closed: its result goes back to the main page
    private void closeCommonPage(CommonActivity page, RechargeActivity activity) throws Exception {
        TestSdk.idleUntil(() -> page.isFinishing());
        // The two activities are built separately, so the page's result is passed to the main page
        // by hand. Idling the main looper then runs the work that result posts.
        shadowOf(activity).receiveResult(opened, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void channelPageListsLabelsAndBalanceAndTheTapIsShown() throws Exception {
        // Channel 72 is removed so the list holds only channel 68 and the channels added below, in
        // rank order.
        channels().remove("72");
        // Each change gives its own label: coupon 2 reads 代金券转为游戏币, stat 0 reads 维护中, an allowed
        // range of 100-500 rejects 50, and coupon 0 reads 不支持代金券.
        addChannel("0", "游币", 2, "coupon", "2");
        addChannel("69", "银联", 3, "stat", "0");
        addChannel("70", "财付通", 4, "sdk_allow_money", "100-500");
        addChannel("71", "话费", 5, "coupon", "0");
        RechargeActivity activity = recharge(50);
        // The balance is set after the main page loads, so the 25 shown must come from the channel
        // page's own fetch.
        server.pay.setBalance(OperateCenter.getInstance().getCurrentAccount().getUid(), "25.00");
        // With excess support on, paying with 游币 shows the product plus the amount in game coins:
        // 元宝+50游戏币.
        OperateCenter.getInstance().setSupportExcess(true);
        assertTrue(RechargeSdk.getInstance().isExcessSupported());

        CommonActivity page = openCommonPage(activity, "choose_channel_view", 6);
        final ListView list = (ListView) page.findViewById(ResourceUtils.getViewId("channel_lv"));
        // The balance arrives asynchronously; its text shows the row has been filled.
        TestSdk.idleUntil(() -> rows(list).contains("25游币"));
        assertEquals("[支付宝||, 游币|代金券转为游戏币|（余额25游币）, 银联|维护中|, 财付通|不支持该金额|, 话费|不支持代金券|]",
                rows(list));

        // Position 1 is 游币 in the order the list asserts above.
        list.performItemClick(null, 1, 0);
        closeCommonPage(page, activity);
        assertEquals("游币", text(activity, "main_channel"));
        assertEquals("元宝+50游戏币", text(activity, "product_name"));
    }

    @Test
    public void aBalanceFetchedAgainIsShownInItsRow() throws Exception {
        addChannel("0", "游币", 2, "coupon", "2");
        // The first balance fetch fails, so the row offers a retry. Clearing the override lets the
        // retry succeed.
        server.override(PayHandlers.YOUBI_BALANCE, ServerStandIn.answer(10500, "服务器繁忙"));
        RechargeActivity activity = recharge(50);
        server.pay.setBalance(OperateCenter.getInstance().getCurrentAccount().getUid(), "25.00");
        CommonActivity page = openCommonPage(activity, "choose_channel_view", 6);
        final ListView list = (ListView) page.findViewById(ResourceUtils.getViewId("channel_lv"));
        TestSdk.idleUntil(() -> rows(list).contains("【加载失败，点击重试】"));

        // A tap on the row fetches it again, and the row on screen shows the answer
        server.override(PayHandlers.YOUBI_BALANCE, null);
        list.performItemClick(null, 2, 0);
        // Reads the view on screen rather than a newly built row, so it checks that the displayed
        // row itself was refreshed.
        TestSdk.idleUntil(() -> list.getChildCount() > 2
                && "（余额25游币）".equals(shown(list.getChildAt(2), "item_remaind_money")));
        // A tap that retries the balance must not pick the channel or close the page.
        assertFalse(page.isFinishing());
    }

    @Test
    public void channelPageListsEveryChannelWithAHighlightedOne() throws Exception {
        addChannel("89", "微信支付", 3);
        RechargeActivity activity = recharge(50);
        CommonActivity page = openCommonPage(activity, "choose_channel_view", 6);
        ListView list = (ListView) page.findViewById(ResourceUtils.getViewId("channel_lv"));
        assertEquals("[支付宝||, 微信|不支持代金券|, 微信支付||]", rows(list));
        // A volume key is no back press: the page stays
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(page.isFinishing());
    }

    @Test
    public void theLargestUsableCouponIsPicked() throws Exception {
        // c30 needs at least 100 and c40 belongs to another game, so c5 stays the only usable
        // coupon even though it is the smallest.
        server.pay.addCoupon("c30", 30, 100, TestSdk.GAME_KEY);
        server.pay.addCoupon("c40", 40, 10, "other-game");
        RechargeActivity activity = recharge(50);
        assertEquals("45", text(activity, "sum"));
        assertEquals("已抵扣5元", text(activity, "tv_coupon_url"));
    }

    @Test
    public void aChannelWithoutCouponsShowsTheFullAmount() throws Exception {
        addChannel("71", "话费", 2, "coupon", "0");
        RechargeActivity activity = recharge(50);
        click(activity, "choose_channel_view");
        Intent channelPage = shadowOf(activity).getNextStartedActivity();
        // Picks channel 71 in the store directly and then returns RESULT_OK with no data, as the
        // channel page would.
        ChannelStore.select(ChannelStore.indexOf(ChannelStore.findChannel(71)));
        shadowOf(activity).receiveResult(channelPage, Activity.RESULT_OK, null);
        assertEquals("该支付方式不支持代金券", text(activity, "tv_coupon_url"));
        assertEquals("50", text(activity, "sum"));
    }

    private static String rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh view per position, so rows off screen are listed too.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(shown(row, "item_text") + "|" + shown(row, "item_label") + "|" + shown(row, "item_remaind_money"));
        }
        return rows.toString();
    }

    private static String shown(View row, String id) {
        TextView view = (TextView) row.findViewById(ResourceUtils.getViewId(id));
        // Hidden views read as empty, so "支付宝||" means no label and no balance.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void backFromTheChannelPageMayPayWithTheDefaultChannel() throws Exception {
        // The default channel is a highlighted one, which the main page does not pick itself
        server.getInitHandlers().payConfig.put("default_channel", 72);
        RechargeActivity activity = recharge(50);

        // With a highlighted default channel, goto_pay opens the channel page (type 6) instead of
        // paying.
        CommonActivity page = openCommonPage(activity, "goto_pay", 6);
        // Back asks in a dialog; confirming pays with the default channel 72.
        click(page, "navigation_left");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(ResourceUtils.getViewId("alert_sure")).performClick();
        closeCommonPage(page, activity);

        TestSdk.idleUntil(() -> current(activity) instanceof PayResultFragment);
        assertEquals("72", server.pay.getOrders().get(0).param("pay_channel"));
    }

    @Test
    public void couponPageListsTheCouponsAndThePickIsTakenOff() throws Exception {
        server.pay.addCoupon("c8", 8, 10, TestSdk.GAME_KEY);
        RechargeActivity activity = recharge(50);
        // With both coupons usable the larger one is picked: 50 - 8 = 42.
        assertEquals("42", text(activity, "sum"));

        CommonActivity page = openCommonPage(activity, "ll_coupon_container", 5);
        final ListView list = (ListView) page.findViewById(ResourceUtils.getViewId("coupon_lv"));
        TestSdk.idleUntil(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 is c5; picking it replaces c8, giving 45.
        assertEquals("5 满10元可用", shown(row, "coupon_amount") + " " + shown(row, "coupon_limit"));
        list.performItemClick(null, 0, 0);
        closeCommonPage(page, activity);
        assertEquals("45", text(activity, "sum"));
        assertEquals("已抵扣5元", text(activity, "tv_coupon_url"));

        page = openCommonPage(activity, "ll_coupon_container", 5);
        // Using no coupon restores the full 50, and the label counts both usable coupons.
        click(page, "coupon_no_use_la");
        closeCommonPage(page, activity);
        assertEquals("50", text(activity, "sum"));
        assertEquals("2张代金券可用", text(activity, "tv_coupon_url"));
    }

    @Test
    public void couponPageCountsTheCouponsItLoads() throws Exception {
        RechargeActivity activity = recharge(50);
        // A coupon drawn after the main page loaded its coupons
        server.pay.addCoupon("c8", 8, 10, TestSdk.GAME_KEY);
        CommonActivity page = openCommonPage(activity, "ll_coupon_container", 5);
        final ListView list = (ListView) page.findViewById(ResourceUtils.getViewId("coupon_lv"));
        TestSdk.idleUntil(() -> list.getAdapter().getCount() == 2);
        // The count comes from the page's own load (2), not the main page's earlier one (1).
        assertEquals("2 张代金券可用", text(page, "coupon_number_tv"));
    }
}
