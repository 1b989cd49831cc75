package cn.m4399.operate.ui.widget.ball;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The ball's timers: it hides 3 s after the last touch (B7) and locks after 60 s hidden (B8); a
 * long press locks and unlocks it (B9).
 */
@RunWith(RobolectricTestRunner.class)
public class BallTimerTest {
    private static final String LOGO = "m4399_ope_pop_logo_three_normal";
    private static final String HIDDEN = "m4399_ope_pop_logo_hide";
    private static final String LOCK = "m4399_ope_pop_logo_lock";
    private static final String LOCKED = "悬浮球已锁定，长按解锁";
    private BallPlay play;

    @After
    public void tearDown() {
        if (play != null) {
            play.destroy();
        }
    }

    @Test
    public void ballHidesAfterThreeSecondsAndLocksAfterAMinuteHidden() throws Exception {
        play = new BallPlay();
        AssistView ball = play.start("player1");
        // A freshly started ball already shows the hidden icon.
        assertEquals(HIDDEN, BallPlay.icon(ball));

        // A touch brings it back for another 3 s
        play.tap(ball);
        assertEquals(LOGO, BallPlay.icon(ball));
        // 2.5 s after the tap it still shows, and by 3.5 s it has hidden.
        play.idle(2500);
        assertEquals(LOGO, BallPlay.icon(ball));
        play.idle(1000);
        assertEquals(HIDDEN, BallPlay.icon(ball));

        // A further 60 s spent hidden locks it.
        play.idle(60000);
        assertEquals(LOCK, BallPlay.icon(ball));
        // Locked, a touch only tells how to unlock
        play.tap(ball);
        assertEquals(LOCK, BallPlay.icon(ball));
        assertEquals(LOCKED, ShadowToast.getTextOfLatestToast());
        // A tap on a locked ball neither shows the logo nor opens the user centre.
        assertNull(play.userCentre());
    }

    @Test
    public void longPressLocksAndUnlocksTheBall() throws Exception {
        play = new BallPlay();
        AssistView ball = play.start("player1");
        play.tap(ball);
        // Held for 800 ms, the touch counts as a long press.
        play.press(ball, 800);
        assertEquals(LOCK, BallPlay.icon(ball));
        assertEquals(LOCKED, ShadowToast.getTextOfLatestToast());
        // The long press is no tap: the user centre stays closed
        assertNull(play.userCentre());

        // Locked it stays, however long; touches tell how to unlock, three times a day
        play.idle(120000);
        assertEquals(LOCK, BallPlay.icon(ball));
        int toasts = ShadowToast.shownToastCount();
        // Four taps while locked give only three toasts, the daily limit.
        for (int i = 0; i < 4; i++) {
            play.tap(ball);
        }
        assertEquals(toasts + 3, ShadowToast.shownToastCount());

        play.press(ball, 800);
        assertEquals("悬浮球已解锁", ShadowToast.getTextOfLatestToast());
        assertEquals(LOGO, BallPlay.icon(ball));
        // Once unlocked, the ball hides again within 3.5 s, as after any touch.
        play.idle(3500);
        assertEquals(HIDDEN, BallPlay.icon(ball));
    }
}
