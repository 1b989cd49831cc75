package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.recharge.RechargePages;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.ui.fragment.other.MainFragment;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;
import cn.m4399.recharge.utils.common.ResourceUtils;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The channels that open their own amount page: MainFragment hands them to the host, which builds
 * the page through the recharge FragmentFactory.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelPagesTest {
    private RechargePages pages;

    @Before
    public void setUp() throws Exception {
        pages = new RechargePages();
        // Of these ids, 116, 117 and 118 are card channels and 222 lists eight amounts. No
        // registered id is 0, so defaultChannel(0) picks none of them.
        pages.channel(116, "移动充值卡", "10,30,50", 15).channel(117, "联通充值卡", "10,20", 15)
                .channel(118, "电信充值卡", "1,5", 15)
                .channel(222, "游币", "5,20,30,50,100,200,500,1000", 15).defaultChannel(0);
    }

    @After
    public void tearDown() {
        pages.server.stop();
    }

    @Test
    public void cardChannelPaysWithSerialAndPassword() throws Exception {
        RechargeActivity activity = pages.start("3001").recharge(10);
        RechargePages.payWithPickedChannel(activity, 116);
        await(activity, MultiCardMissFragment.class);

        // The cards that take 10 yuan or more
        GridView cards = (GridView) view(activity, "card_type_gridview");
        // Only 116 (10,30,50) and 117 (10,20) list an amount of 10 or more. 118 tops out at 5, so
        // the grid holds 2 cards.
        assertEquals(2, cards.getAdapter().getCount());
        ((EditText) view(activity, "serial")).setText("S-123");
        ((EditText) view(activity, "passwd")).setText("P-456");
        click(activity, "goto_pay");
        await(activity, PayResultFragment.class);

        PayHandlers.Order order = pages.server.pay.getOrders().get(0);
        assertEquals("116", order.param("pay_channel"));
        assertEquals("S-123", order.param("serial"));
        assertEquals("P-456", order.param("password"));
        // The result page shows the order number the server issued for this order.
        assertEquals(order.porder, text(activity, "pay_eorder"));
    }

    @Test
    public void amountPageOffersAtMostSixAmountsFromTheMinimum() throws Exception {
        RechargeActivity activity = pages.start("3002").recharge(10);
        // The highlighted channel does not take 10 yuan, so it opens its amount page
        RechargePages.payWithPickedChannel(activity, 222);
        SmsMissFragment page = await(activity, SmsMissFragment.class);
        assertEquals("[20, 30, 50, 100, 200, 500]", java.util.Arrays.toString(page.amounts));
    }

    @Test
    public void amountPageSendsTheTappedAmount() throws Exception {
        RechargeActivity activity = pages.start("3004").recharge(10);
        // 10 yuan is not offered, so no amount is selected before the tap
        RechargePages.payWithPickedChannel(activity, 222);
        await(activity, SmsMissFragment.class);
        GridView amounts = (GridView) view(activity, "rmd_gridview");
        // The first cell is 20, the smallest amount offered for 10 yuan.
        amounts.getChildAt(0).findViewById(ResourceUtils.getViewId("rmd_item")).performClick();
        assertEquals("20", text(activity, "sum"));
        click(activity, "goto_pay");
        await(activity, PayResultFragment.class);
        // The order carries the tapped 20, not the game's 10.
        assertEquals("20", pages.server.pay.getOrders().get(0).param("money"));
    }

    @Test
    public void amountPageWithACouponAndNoTapKeepsTheGamesAmount() throws Exception {
        pages.server.pay.addCoupon("c5", 5, 10, TestSdk.GAME_KEY);
        // The coupon flag has to be in the init config before start, so the amount page reads it.
        pages.server.getInitHandlers().payConfig.getJSONObject("channels").getJSONObject("222").put("coupon", "1");
        RechargeActivity activity = pages.start("3005").recharge(12);
        RechargePages.payWithPickedChannel(activity, 222);
        await(activity, SmsMissFragment.class);
        // With 12 asked and the 5-yuan coupon, the page shows 12 - 5 = 7.
        assertEquals("7", text(activity, "sum"));
        click(activity, "goto_pay");
        await(activity, PayResultFragment.class);
        PayHandlers.Order order = pages.server.pay.getOrders().get(0);
        // money keeps the game's 12, while pay_money is the 7 actually charged.
        assertEquals("12", order.param("money"));
        assertEquals("7", order.param("pay_money"));
        assertTrue(pages.server.pay.isLocked("c5"));
    }

    @Test
    public void cardPageOfAGoneSdkClosesThePages() throws Exception {
        RechargeActivity activity = pages.start("3006").recharge(10);
        activity.dispatchChannel(116);
        // The SDK's config is gone before the page is built
        OperateCenter.getInstance().setConfig(null);
        // The page is built only when the main looper runs. The config is cleared first, so the
        // build sees no config, toasts and finishes the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("页面已过期", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unregisteredTypeIsUnavailable() throws Exception {
        RechargeActivity activity = pages.start("3003").recharge(10);
        // 68 is not registered. The player gets a toast and stays on MainFragment.
        activity.dispatchChannel(68);
        assertEquals("该支付方式暂不可用", ShadowToast.getTextOfLatestToast());
        assertTrue(RechargePages.current(activity) instanceof MainFragment);
    }
}
