/*
 * Visible, active state of the ball, shown with the configured logo. A drag moves to the drag
 * state, a long press shows the lock prompt and moves to the lock state, and the three-second
 * scheduled timeout moves to the hidden state; touches and drops keep this state. Going to hidden
 * slides the ball halfway toward its edge before the icon and layout switch.
 */
package cn.m4399.operate.ui.widget.ball.state;

import android.os.Handler;

import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.BallTouchHandler;
import cn.m4399.operate.ui.widget.ball.TouchHandler;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class TouchState extends AssistState implements TouchHandler {
    public TouchState() {
        setTag(logoNames[mStyle]);
    }

    @Override
    public void transit(final AssistView view, final AssistState state, TransitionCallback callback) {
        if (state instanceof HideState) {
            // The icon and hidden layout change only after the slide ends, while onDone runs at
            // once.
            view.showWithAnimation(createSetAnimation(view.getPosition().getPopPosition(), view.getSize(), new AnimationEndCallback() {
                @Override
                public void onAnimationEnd() {
                    view.setIcon(state.getTag());
                    state.apply(view);
                }
            }));
            callback.onDone();
        } else if (state instanceof LockState) {
            // Animations on the view are cleared first, then the lock icon and layout are set, and
            // callback is not called.
            view.clearAnimations();
            view.setIcon(state.getTag());
            state.apply(view);
        } else {
            Logger.debug("assist not change");
        }
    }

    @Override
    public AssistState nextState(BallTouchHandler.TouchAction action) {
        AssistState next = this;
        switch (action) {
            case Touch:
                break;
            case Drag:
                next = new DragState();
                break;
            case LongPress:
                // Shows the lock prompt on the ball's activity before entering LockState.
                ToastUtil.show(SdkContext.getInstance().getFloatingBall().getActivity(),
                        ResourceUtils.getString("m4399_ope_pop_lock_touch_prompt"));
                next = new LockState();
                break;
            case Timeout:
                next = new HideState();
                break;
            default:
                break;
        }

        return next;
    }

    @Override
    public void apply(AssistView view) {
        view.showPingWithUnit();
    }

    @Override
    public void scheduleTimeout(final BallTouchHandler.TouchEventListener listener, final Handler handler) {
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onBallAction(BallTouchHandler.TouchAction.Timeout);
                    // Removes any still-pending post of this runnable after it has run; with a
                    // null listener nothing is removed.
                    handler.removeCallbacks(this);
                }
            }
        };
        handler.postDelayed(timeoutTask, delayMillis);
    }
}
