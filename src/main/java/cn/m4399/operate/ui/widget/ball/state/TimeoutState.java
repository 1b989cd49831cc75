/*
 * Ball state reached by a timeout from the locked or hidden state; it shares the lock icon, and
 * its layout shows only the lock. It handles touches the same way the lock state does, keeps
 * itself on drags, drops and further timeouts, and on a long press shows the unlock prompt and
 * moves to the touch state. It schedules no timeout of its own.
 */
package cn.m4399.operate.ui.widget.ball.state;

import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.BallTouchHandler;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class TimeoutState extends AssistState {
    public TimeoutState() {
        setTag("m4399_ope_pop_logo_lock");
    }

    @Override
    public void transit(final AssistView view, final AssistState state, TransitionCallback callback) {
        if (state instanceof TouchState) {
            // The icon and touch layout are set before the slide-out, whereas the hidden state
            // applies the layout only after its slide ends.
            view.setIcon(state.getTag());
            state.apply(view);
            view.showWithAnimation(createMoveOutAnimation(view.getPosition().getPopPosition(), view.getSize(), new AnimationEndCallback() {
                @Override
                public void onAnimationEnd() {
                    // The fade comes from the next state's instance; every state builds the same
                    // 3.1 s fade.
                    view.showWithAnimation(state.createFadeAnimation());
                }
            }));
            // Called at once, while the slide is still running.
            callback.onDone();
        }
    }

    @Override
    public AssistState nextState(BallTouchHandler.TouchAction action) {
        AssistState next = this;
        switch (action) {
            case Touch:
                // The prompt and lock touch run only when a lock controller exists and allows the
                // prompt.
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
                break;
            default:
                break;
        }

        return next;
    }

    @Override
    public void apply(AssistView view) {
        view.showLockOnly();
    }
}
