package cn.m4399.operate.ui.widget.ball;

import android.os.Handler;

/**
 * Something the ball hands its listener and the manager's handler to: the touch helper, which
 * reports its touch actions to the listener, and the timed states, which post a Timeout action to
 * the listener through the handler.
 */
public interface TouchHandler {

    /**
     * Keeps the listener that touch actions are reported to.
     */
    default void attach(BallTouchHandler.TouchEventListener listener, Handler handler) {
    }

    /**
     * Posts a Timeout action to the listener after the state's delay.
     */
    default void scheduleTimeout(BallTouchHandler.TouchEventListener listener, Handler handler) {
    }
}
