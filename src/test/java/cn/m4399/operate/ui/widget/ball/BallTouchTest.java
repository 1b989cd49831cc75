package cn.m4399.operate.ui.widget.ball;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.User;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.recharge.utils.common.ResourceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The ball after a login (B1), a tap (B3), a drag (B4), a drop that snaps and saves (B5) and a drop
 * on the close area (B6).
 */
@RunWith(RobolectricTestRunner.class)
public class BallTouchTest {
    private BallPlay play;

    @After
    public void tearDown() {
        if (play != null) {
            play.destroy();
        }
    }

    @Test
    public void ballShowsOnThePlayScreenOnceSignedIn() throws Exception {
        play = new BallPlay();
        AtomicReference<User> signedIn = new AtomicReference<>();
        OperateCenter.getInstance().login(play.game, (isOk, resultCode, user) -> signedIn.set(user));
        // No ball appears before the player signs in.
        assertNull(play.ball());

        LoginActivity page = TestSdk.openLoginPage(play.game);
        BallPlay.pauseFrames();
        TestSdk.signIn(page, "player1");
        play.until(() -> play.ball() != null);
        AssistView ball = play.ball();
        // The ball's window hangs on the game's own window token.
        assertSame(play.game.getWindow().getDecorView().getWindowToken(), BallPlay.place(ball).token);
        assertEquals("m4399_ope_pop_logo_three_normal", BallPlay.icon(ball));
        assertEquals(View.GONE, play.closeArea().getVisibility());
        // The login callback still arrives after the ball shows.
        play.until(() -> signedIn.get() != null);
    }

    @Test
    public void ballStaysAwayWhenTheConfigSwitchesItOff() throws Exception {
        // With the ball switched off in the config, login still completes and no ball appears.
        play = new BallPlay(false, "", "");
        play.login("player1");
        assertNull(play.ball());
        assertTrue(OperateCenter.getInstance().isLogin());
    }

    @Test
    public void tapOpensTheUserCentreAndReadsTheVipDot() throws Exception {
        play = new BallPlay();
        // vip_state 1 makes the ball show its dot from the start.
        play.server.login.addAccount("vip1").put("vip_state", 1);
        AssistView ball = play.start("vip1");
        View dot = ball.findViewById(ResourceUtils.getId("pop_dot"));
        assertEquals(View.VISIBLE, dot.getVisibility());
        // The dot is on the ball: the ball's window is only as wide as the logo
        assertEquals(ball.findViewById(ResourceUtils.getId("pop_window_logo")).getWidth(), ball.getWidth());
        // The ping badge in the logo's place keeps the dot at the ball's top-right corner
        int width = ball.getWidth();
        ball.findViewById(ResourceUtils.getId("pop_window_logo")).setVisibility(View.GONE);
        ball.findViewById(ResourceUtils.getId("ping_re")).setVisibility(View.VISIBLE);
        // One second lets the swapped views lay out again before the widths are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(width, ball.getWidth());
        assertEquals(width, dot.getRight());
        ball.findViewById(ResourceUtils.getId("ping_re")).setVisibility(View.GONE);
        ball.findViewById(ResourceUtils.getId("pop_window_logo")).setVisibility(View.VISIBLE);

        // The first tap brings the hidden ball back, the second opens the user centre
        play.tap(ball);
        assertNull(play.userCentre());
        play.tap(ball);
        assertNotNull(play.userCentre());
        assertEquals(View.GONE, dot.getVisibility());
        // Opening the user centre records in the user info that the dot has been shown.
        assertTrue(SdkContext.getInstance().getUserInfo().isPopDotShown());
        play.awaitEvent(5);
    }

    @Test
    public void dragShowsTheCloseAreaAndDropSnapsToTheNearestEdgeAndIsKept() throws Exception {
        play = new BallPlay();
        AssistView ball = play.start("player1");
        // Drags from (150,220) to (100,200). The window's corner follows 24 px above and left of
        // the finger: 76 and 176.
        BallPlay.drag(ball, 150, 220, 100, 200);
        CloseAreaView closeArea = play.closeArea();
        assertEquals(View.VISIBLE, closeArea.getVisibility());
        assertEquals("拖到这里关闭", BallPlay.text(closeArea, "ball_close_tv"));
        assertEquals(100 - 24, BallPlay.place(ball).x);
        assertEquals(200 - 24, BallPlay.place(ball).y);

        BallPlay.touch(ball, MotionEvent.ACTION_UP, 100, 200);
        assertEquals(View.GONE, closeArea.getVisibility());
        // x 100 lies in the left half of the screen, so the drop snaps to the left edge at x 0.
        assertEquals(0, BallPlay.place(ball).x);
        SharedPreferences setting = play.game.getSharedPreferences("setting", Context.MODE_PRIVATE);
        assertEquals("POS_LEFT", setting.getString("direction", ""));
        // The saved y is the window's y, 200 - 24 = 176, not the finger's.
        assertEquals(176f, setting.getFloat("y_position", -1), 0f);
        play.awaitEvent(1);

        // The next login puts the ball where it was left
        OperateCenter.getInstance().destroy();
        assertNull(play.ball());
        play.loginAgain();
        assertEquals(0, BallPlay.place(play.ball()).x);
        assertEquals(176, BallPlay.place(play.ball()).y);
    }

    @Test
    public void dropOnTheCloseAreaClosesTheBallUntilTheNextLogin() throws Exception {
        play = new BallPlay();
        AssistView ball = play.start("player1");
        // Half the screen width and 20 px above the bottom falls on the close area.
        int x = SdkContext.getInstance().getDeviceInfo().getWidth() / 2;
        int y = SdkContext.getInstance().getDeviceInfo().getHeight() - 20;
        BallPlay.drag(ball, 150, 220, x, y);
        // Over the close area its text changes to the release prompt.
        assertEquals("松手关闭悬浮球", BallPlay.text(play.closeArea(), "ball_close_tv"));

        BallPlay.touch(ball, MotionEvent.ACTION_UP, x, y);
        assertNull(play.ball());
        assertNull(play.closeArea());
        // Closing the ball also takes every pop.
        assertEquals(0, play.pops());
        assertEquals("悬浮球已关闭，下次登录时重新显示", ShadowToast.getTextOfLatestToast());
        play.awaitEvent(2);

        // Only a new login brings the ball back.
        play.loginAgain();
        assertEquals(View.VISIBLE, play.ball().getVisibility());
    }
}
