package cn.m4399.operate.ui.widget.ball;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.m4399.recharge.utils.common.ResourceUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ping badge (B10): the ball pings the configured host each second and shows the time in the
 * colour the configured limits give, and tells the listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class BallPingTest {
    private BallPlay play;

    @After
    public void tearDown() {
        if (play != null) {
            play.destroy();
        }
    }

    // The ping stand-in answers 42 ms
    @Test
    public void pingShowsInTheColourOfTheConfiguredLimits() throws Exception {
        assertEquals("m4399_ope_ping_green", pingShown("50;100"));
        play.destroy();
        assertEquals("m4399_ope_ping_orange", pingShown("20;100"));
        play.destroy();
        assertEquals("m4399_ope_ping_red", pingShown("20;40"));
    }

    private String pingShown(String limits) throws Exception {
        play = new BallPlay(true, "127.0.0.1", limits);
        AssistView ball = play.start("player1");
        List<Integer> told = new CopyOnWriteArrayList<>();
        play.manager().setPingReceiver(told::add);
        play.until(() -> !told.isEmpty());
        assertEquals(42, (int) told.get(0));
        View badge = ball.findViewById(ResourceUtils.getId("ping_re"));
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(View.GONE, ball.findViewById(ResourceUtils.getId("pop_window_logo")).getVisibility());
        // Hidden at the side it shows the number, touched the number and unit
        assertEquals("42", BallPlay.text(ball, "ping_num_tv"));
        play.tap(ball);
        play.idle(300);
        assertEquals("42\nms", BallPlay.text(ball, "ping_num_tv"));
        View text = ball.findViewById(ResourceUtils.getId("ping_num_tv"));
        return ball.getResources().getResourceEntryName(shadowOf(text.getBackground()).getCreatedFromResId());
    }
}
