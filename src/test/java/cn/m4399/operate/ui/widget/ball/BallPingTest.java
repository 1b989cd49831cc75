package cn.m4399.operate.ui.widget.ball;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.util.PingUtil;

import static org.junit.Assert.assertEquals;

/**
 * The ping (B10): the time the ball reads from the output of the phone's ping program.
 */
@RunWith(RobolectricTestRunner.class)
public class BallPingTest {

    // A host whose name holds "ms": the time is the one after "time="
    @Test
    public void pingTimeIsReadAfterTheHostName() throws Exception {
        Process ping = new ProcessBuilder("echo", "64 bytes from ms.game.example (10.0.0.1): icmp_seq=1 ttl=64 time=42.5 ms").start();
        assertEquals(42, PingUtil.readPingTime(ping));
    }
}
