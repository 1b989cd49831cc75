package cn.m4399.operate.ui.widget;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.TestSdk;
import standin.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The slide switch: a tap slides its ball over and tells the new state.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideSwitchsButtonTest {

    // Two switches on one screen: each turns off on its own tap
    @Test
    public void eachSwitchKeepsItsOwnState() throws Exception {
        ServerStandIn server = TestSdk.startServer();
        try {
            FragmentActivity game = TestSdk.initSdk(null);
            // Both switches are built on the same context with no attributes, so only their own
            // state can tell them apart.
            SlideSwitchsButton first = new SlideSwitchsButton(game, null);
            SlideSwitchsButton second = new SlideSwitchsButton(game, null);
            LinearLayout screen = new LinearLayout(game);
            screen.addView(first);
            screen.addView(second);
            game.setContentView(screen);
            final List<String> changes = new ArrayList<>();
            first.setOnChangedListener(isOpen -> changes.add("first " + isOpen));
            second.setOnChangedListener(isOpen -> changes.add("second " + isOpen));

            tap(first);
            tap(second);
            // A switch starts on, so the first tap on each reports false, each from its own
            // listener.
            assertEquals("[first false, second false]", changes.toString());
        } finally {
            // The server is stopped even when the assertion fails.
            server.stop();
        }
    }

    // A short touch, then time for the slide
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one time and one point, so the touch has no length and no
            // movement.
            MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // Thirty 16 ms frames make 480 ms of looper time for the ball to slide.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }
}
