package cn.m4399.recharge.ui.fragment.other;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.TestSdk;
import cn.m4399.recharge.RechargePages;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.ui.widget.OrderRecordRow;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PayHandlers;

import static cn.m4399.recharge.RechargePages.await;
import static cn.m4399.recharge.RechargePages.click;
import static cn.m4399.recharge.RechargePages.text;
import static cn.m4399.recharge.RechargePages.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The help page and the order history, from the recharge pages.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpAndHistoryTest {
    private RechargePages pages;

    @Before
    public void setUp() throws Exception {
        pages = new RechargePages();
    }

    @After
    public void tearDown() {
        pages.server.stop();
    }

    @Test
    public void helpShowsSixRowsAndDialsTheHotline() throws Exception {
        RechargeActivity activity = pages.start("2001").recharge(10);
        click(activity, "nav_right_btn");
        await(activity, HelpFragment.class);

        ListView rows = (ListView) view(activity, "lv");
        assertEquals(6, rows.getAdapter().getCount());
        View last = rows.getAdapter().getView(5, null, rows);
        assertEquals("游币充值", ((TextView) last.findViewById(ResourceUtils.getViewId("title"))).getText());

        click(activity, "client_phone");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-000-0000", dial.getDataString());
    }

    @Test
    public void myOrdersListThePlayersPlacedOrders() throws Exception {
        RechargeActivity activity = pages.start("2002").recharge(10);
        click(activity, "goto_pay");
        await(activity, PayResultFragment.class);
        PayHandlers.Order order = pages.server.pay.getOrders().get(0);

        // From the result page: help, then "my order"
        click(activity, "go_help");
        await(activity, HelpFragment.class);
        click(activity, "nav_right_btn");
        await(activity, HistoryRecordFragment.class);
        final ListView list = (ListView) view(activity, "lv_order_list");
        TestSdk.idleUntil(() -> list.getAdapter() != null);

        assertEquals(1, list.getAdapter().getCount());
        OrderRecordRow row = (OrderRecordRow) list.getAdapter().getView(0, null, list);
        assertEquals(order.porder, ((TextView) row.findViewById(ResourceUtils.getViewId("tv_record_porder"))).getText());
        assertEquals("10", ((TextView) row.findViewById(ResourceUtils.getViewId("tv_record_pmoney"))).getText());
        assertEquals("处理中", ((TextView) row.findViewById(ResourceUtils.getViewId("tv_record_pstate"))).getText());
    }

    @Test
    public void aPlayerWithoutOrdersSeesNoRecord() throws Exception {
        RechargeActivity activity = pages.start("2003").recharge(10);
        click(activity, "nav_right_btn");
        await(activity, HelpFragment.class);
        click(activity, "nav_right_btn");
        await(activity, HistoryRecordFragment.class);
        TestSdk.idleUntil(() -> view(activity, "tv_no_record").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(activity, "ll_record_container").getVisibility());
        assertTrue(text(activity, "tv_no_record").length() > 0);
    }
}
