/*
 * Hidden, edge-docked state of the ball. A touch, drag, long press or timeout moves to the touch,
 * drag, lock or timeout state, and a drop keeps this state. Its scheduled timeout uses the
 * 60-second delay, after which the listener receives a Timeout action.
 */
package cn.m4399.operate.ui.widget.ball.state;

import android.os.Handler;

import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.BallTouchHandler;
import cn.m4399.operate.ui.widget.ball.TouchHandler;

public class HideState extends AssistState implements TouchHandler {
    public HideState() {
        setTag("m4399_ope_pop_logo_hide");
    }

    @Override
    public void transit(final AssistView view, final AssistState state, TransitionCallback callback) {
        if (state instanceof TimeoutState) {
            // The timeout state only swaps the icon and applies its layout, with no animation and
            // no callback.
            view.setIcon(state.getTag());
            state.apply(view);
        } else if (state instanceof TouchState) {
            view.setIcon(state.getTag());
            // Slides back out from the edge; the fade and the touch layout start only when that
            // 150 ms slide ends.
            view.showWithAnimation(createMoveOutAnimation(view.getPosition().getPopPosition(), view.getSize(), new AnimationEndCallback() {
                @Override
                public void onAnimationEnd() {
                    view.showWithAnimation(createFadeAnimation());
                    state.apply(view);
                }
            }));
            // Runs as soon as the slide starts, not after it ends.
            callback.onDone();
        }
    }

    @Override
    public AssistState nextState(BallTouchHandler.TouchAction action) {
        AssistState next = this;
        switch (action) {
            case Touch:
                next = new TouchState();
                break;
            case Drag:
                next = new DragState();
                break;
            case LongPress:
                next = new LockState();
                break;
            case Timeout:
                next = new TimeoutState();
                break;
            default:
                break;
        }

        return next;
    }

    @Override
    public void apply(AssistView view) {
        view.showPingAtSide();
    }

    @Override
    public void scheduleTimeout(BallTouchHandler.TouchEventListener listener, Handler handler) {
        // Stored in timeoutTask before posting; with a null listener the task does nothing.
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onBallAction(BallTouchHandler.TouchAction.Timeout);
                }
            }
        };
        handler.postDelayed(timeoutTask, timeoutMillis);
    }
}
