package cn.m4399.operate.ui.widget.ball;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.DialogGetWarn;
import cn.m4399.recharge.utils.common.ResourceUtils;
import standin.UserCenterHandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pops once the ball is sized (B2): the first-start tip, the delayed coupon, the message and
 * the game's announcement; where their clicks lead (B11); the coupon countdown (B12) and the
 * teardown that keeps it (B15).
 */
@RunWith(RobolectricTestRunner.class)
public class BallPopTest {
    /**
     * Opening the announcement must send a view intent carrying exactly this address.
     */
    private static final String NEWS = "http://news.example/1";
    private BallPlay play;

    @After
    public void tearDown() {
        if (play != null) {
            play.destroy();
        }
    }

    /**
     * Seeds one message, one announcement and a coupon that becomes claimable after couponSeconds,
     * all for player1, before the ball starts. Returns once the message dot shows.
     */
    private AssistView startWithNews(int couponSeconds) throws Exception {
        play = new BallPlay();
        play.server.ball.addMessage("player1");
        play.server.ball.publishNotice(TestSdk.GAME_KEY, "新版本", "新版本今晚上线，登录就送礼包", NEWS, "1700000000");
        play.server.ball.giveDelayedCoupon("player1", "c1", 5, couponSeconds, 1);
        AssistView ball = play.start("player1");
        // The notices answered: the message's red dot
        View dot = ball.findViewById(ResourceUtils.getId("pop_dot"));
        play.until(() -> dot.getVisibility() == View.VISIBLE);
        return ball;
    }

    /**
     * pop() matches on part of a pop's text, so short keys such as the coupon word find the full
     * pop.
     */
    private AssistPopView awaitPop(String content) throws Exception {
        play.until(() -> play.pop(content) != null);
        return play.pop(content);
    }

    @Test
    public void firstStartShowsTheTipThenTheCouponThenTheMessage() throws Exception {
        startWithNews(150);
        AssistPopView tip = play.pop("拖到屏幕底部可关闭悬浮球");
        assertEquals("拖动悬浮球", BallPlay.text(tip, "pop_title"));

        // Each pop closes after 5 s and the next follows
        play.idle(5000);
        assertNull(play.pop("拖到屏幕底部"));
        // The tip took 5 s, so about 145 s are left when this pop shows, and it reads as two
        // minutes.
        assertEquals("你有一张代金券2分钟后可领取，点击查看", BallPlay.text(play.pop("代金券"), "pop_content"));
        play.idle(5000);
        assertNull(play.pop("代金券"));
        assertEquals("下一条(1)", BallPlay.text(play.pop("你有新的消息，点击查看"), "pop_next"));
        play.idle(5000);
        assertEquals("新版本", BallPlay.text(play.pop("新版本今晚上线，登录就送礼包"), "pop_title"));
        play.idle(5000);
        // Four pops of 5 s each have closed and none is left. The countdown has now run about 20
        // s.
        assertEquals(0, play.pops());

        // Ending the game takes the windows and keeps the running countdown
        OperateCenter.getInstance().destroy();
        assertNull(play.ball());
        assertNull(play.closeArea());
        int kept = play.manager().getCountRecord().readInt("c1");
        // About 20 s of the 150 have run, so roughly 130 are kept. The range allows for the extra
        // time spent in the waits.
        assertTrue(kept > 100 && kept < 150);
        // The live countdown reads -1 once the SDK is destroyed, and only the stored record keeps
        // the remaining seconds.
        assertEquals(-1, play.manager().remainSeconds);
    }

    @Test
    public void popsLeadToTheCouponsTheMessageCentreAndTheAnnouncement() throws Exception {
        startWithNews(150);
        // Lets the first-start tip close so the coupon pop comes next.
        play.idle(5000);
        awaitPop("代金券").findViewById(ResourceUtils.getId("pop_content")).performClick();
        // The coupon pop opens the user centre with FRG_TYPE 1, and the message pop opens it with
        // 2.
        assertEquals(1, play.userCentre().getIntExtra("FRG_TYPE", -1));

        // The coupon pop gone, the message follows at once
        play.pop("你有新的消息").findViewById(ResourceUtils.getId("pop_content")).performClick();
        play.awaitEvent(3);
        // The peek leaves the intent in place for userCentre() to read.
        play.until(() -> shadowOf(play.game).peekNextStartedActivity() != null);
        Intent messages = play.userCentre();
        assertEquals(2, messages.getIntExtra("FRG_TYPE", -1));
        assertTrue(messages.getStringExtra("MSG_URL").contains(UserCenterHandlers.MESSAGE_PAGE));

        // The message centre closes: the announcement follows in the same pop
        ActivityController<UserCenterActivity> page = Robolectric.buildActivity(UserCenterActivity.class, messages).setup();
        page.pause().stop().destroy();
        AssistPopView news = play.pop("新版本今晚上线，登录就送礼包");
        assertEquals("新版本", BallPlay.text(news, "pop_title"));
        news.findViewById(ResourceUtils.getId("pop_content")).performClick();
        // This call takes the intent off the queue, unlike the peek above.
        Intent view = shadowOf(play.game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(NEWS, view.getDataString());
        assertEquals(0, play.pops());
    }

    @Test
    public void couponCountsDownAndWarnsAtZero() throws Exception {
        play = new BallPlay();
        play.login("player1");
        // A 3 s delay still reads as one minute in the pop.
        play.server.ball.giveDelayedCoupon("player1", "c2", 5, 3, 1);
        play.settle();
        List<Integer> ticks = new CopyOnWriteArrayList<>();
        // Records every second the countdown reports. The last one must be 0 by the time the
        // warning shows.
        play.manager().setTickListener(ticks::add);
        assertEquals("你有一张代金券1分钟后可领取，点击查看", BallPlay.text(awaitPop("分钟后可领取"), "pop_content"));
        play.until(() -> ShadowDialog.getLatestDialog() instanceof DialogGetWarn && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, (int) ticks.get(ticks.size() - 1));
        assertEquals("你有一张代金券可以领取了", BallPlay.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "common_tv"));
        ShadowDialog.getLatestDialog().dismiss();

        // The next start offers it at once
        OperateCenter.getInstance().destroy();
        // The stored countdown has reached zero, so the new start offers the coupon as claimable
        // now.
        play.loginAgain();
        play.settle();
        assertNotNull(awaitPop("你有一张代金券可以领取了，点击查看"));
    }

}
