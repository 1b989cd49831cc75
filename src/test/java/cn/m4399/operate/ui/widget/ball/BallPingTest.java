package cn.m4399.operate.ui.widget.ball;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.util.PingUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The ping (B10): the time the ball reads from the output of the phone's ping program, and the
 * ball's ping loop.
 */
@RunWith(RobolectricTestRunner.class)
public class BallPingTest {

    // A host whose name holds "ms": the time is the one after "time="
    @Test
    public void pingTimeIsReadAfterTheHostName() throws Exception {
        // echo prints one line shaped like a ping reply. The host name holds "ms" before the real
        // time does.
        Process ping = new ProcessBuilder("echo", "64 bytes from ms.game.example (10.0.0.1): icmp_seq=1 ttl=64 time=42.5 ms").start();
        // The time 42.5 is read as 42.
        assertEquals(42, PingUtil.readPingTime(ping));
    }

    // The ball closed and shown again at once: the old ball's loop ends, one loop pings
    @Test
    public void pingLoopEndsWithItsBall() throws Exception {
        BallPlay play = new BallPlay(true, "127.0.0.1", "100;200");
        try {
            play.start("player1");
            play.until(() -> pingLoops() == 1);
            OperateCenter.getInstance().destroy();
            play.loginAgain();
            assertNotNull(play.ball());
            // The ping loop runs on its own thread, so the old loop is given real time, not looper
            // time, to end.
            Thread.sleep(1500);
            play.until(() -> pingLoops() == 1);
        } finally {
            play.destroy();
        }
    }

    // The threads running a ball's ping loop
    private static long pingLoops() {
        // Any thread running code of an AssistView inner class counts, not only the ping loop.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(AssistView.class.getName() + "$"))).count();
    }
}
