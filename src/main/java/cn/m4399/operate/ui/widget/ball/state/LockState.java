/*
 * Locked state of the ball, shown with the lock icon. A touch only shows a prompt, and only while
 * a lock controller exists and allows it; drags and drops are ignored. A long press shows an
 * unlock prompt and moves to the touch state. The three-second scheduled timeout moves to the
 * timeout state, and the transit to it slides the ball halfway toward the edge before swapping in
 * that state's icon.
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

/**
 * 小锁显示状态
 */

public class LockState extends AssistState implements TouchHandler {
    public LockState() {
        setTag("m4399_ope_pop_logo_lock");
    }

    @Override
    public void transit(final AssistView view, final AssistState state, TransitionCallback callback) {
        if (state instanceof TimeoutState) {
            // 锁显示状态自动隐藏
            view.showWithAnimation(createSetAnimation(view.getPosition().getPopPosition(), view.getSize(), new AnimationEndCallback() {
                @Override
                public void onAnimationEnd() {
                    view.setIcon(state.getTag());
                }
            }));
            state.apply(view);
            callback.onDone();
        } else if (state instanceof TouchState) {
            // Unlocking swaps to the touch icon, fades and applies the touch layout; callback is
            // not called on this branch.
            view.setIcon(state.getTag());
            view.showWithAnimation(createFadeAnimation());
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
                // After the prompt, onLockTouch reports the touch to the controller; the state
                // stays locked either way.
                if (SdkContext.getInstance().getFloatingBall().getLockController() != null &&
                        SdkContext.getInstance().getFloatingBall().getLockController().canShowLockPrompt()) {
                    ToastUtil.show(SdkContext.getInstance().getFloatingBall().getActivity(),
                            ResourceUtils.getString("m4399_ope_pop_lock_touch_prompt"));
                    SdkContext.getInstance().getFloatingBall().getLockController().onLockTouch();
                }
                break;
            case Drag:
            case Drop:
                break;
            case LongPress:
                ToastUtil.show(SdkContext.getInstance().getFloatingBall().getActivity(),
                        ResourceUtils.getString("m4399_ope_pop_unlock_prompt"));
                next = new TouchState();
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
        view.showLockedPing();
    }

    @Override
    public void scheduleTimeout(final BallTouchHandler.TouchEventListener listener, final Handler handler) {
        // Unlike the touch and hidden states, this runnable is not kept in timeoutTask.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onBallAction(BallTouchHandler.TouchAction.Timeout);
                }
            }
        }, delayMillis);
    }
}
