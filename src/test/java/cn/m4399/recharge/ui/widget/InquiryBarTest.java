package cn.m4399.recharge.ui.widget;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.m4399.operate.TestSdk;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import standin.ServerStandIn;

import static org.junit.Assert.assertEquals;

/**
 * The coin balance bar as the user centre's index page drives it: a failed query offers a
 * refresh, which asks again.
 */
@RunWith(RobolectricTestRunner.class)
public class InquiryBarTest {
    private ServerStandIn server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void failedBalanceOffersRefreshThatShowsTheBalance() throws Exception {
        server = TestSdk.startServer();
        server.pay.setBalance("6001", "25.00");
        FragmentActivity page = TestSdk.initSdk(null);
        final InquiryBar bar = new InquiryBar(page);
        page.setContentView(bar);

        // A token the server refuses
        final AtomicReference<String> first = new AtomicReference<>();
        // The empty token is refused, and the query answers false.
        bar.fetchYoubiBalance("6001", "", "1001", (success, msg, balance) -> first.set(String.valueOf(success)));
        assertEquals("false", TestSdk.await(first));

        final AtomicReference<String> second = new AtomicReference<>();
        // setRefreshText takes the action that the refresh text runs when tapped. Here it asks
        // again with the token the server accepts.
        bar.setRefreshText(() -> bar.fetchYoubiBalance("6001", "token-6001", "1001",
                (success, msg, balance) -> second.set(success + " " + balance)));
        // The refresh text is the second child of the bar's content frame.
        TextView refresh = (TextView) ((FrameLayout) bar.findViewById(ResourceUtils.getId("content"))).getChildAt(1);
        assertEquals("刷新", refresh.getText().toString());

        refresh.performClick();
        assertEquals("true 25.00", TestSdk.await(second));
        assertEquals(View.VISIBLE, refresh.getVisibility());
        // After the refresh, the same view stays visible and shows the balance: "25.00" is shown
        // as "25".
        assertEquals("25", refresh.getText().toString());
    }
}
