/*
 * Ball state while it is being dragged: another drag creates a fresh drag state, a drop returns to
 * the touch state, and touches, long presses and timeouts leave it unchanged. Its icon follows the
 * configured logo style, and apply leaves the view as it is.
 */
package cn.m4399.operate.ui.widget.ball.state;

import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.BallTouchHandler;

public class DragState extends AssistState {
    public DragState() {
        setTag(logoNames[mStyle]);
    }

    @Override
    public AssistState nextState(BallTouchHandler.TouchAction action) {
        AssistState next = this;
        switch (action) {
            case Touch:
            case LongPress:
            case Timeout:
                break;
            case Drag:
                next = new DragState();
                break;
            case Drop:
                next = new TouchState();
                break;
            default:
                break;
        }

        return next;
    }

    @Override
    public void apply(AssistView assistView) {

    }

    @Override
    public void transit(final AssistView view, final AssistState state, TransitionCallback callback) {
        // To next state.
        if (state instanceof TouchState) {
            // Going to the touch state starts the 3.1 s fade; neither branch calls callback.
            view.showWithAnimation(createFadeAnimation());
        } else if(state instanceof DragState) {
            view.setIcon(getTag());
        }
    }

}
