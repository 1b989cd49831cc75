package cn.m4399.operate.ui.widget.ball;

import android.os.Handler;
import android.view.MotionEvent;

/**
 * Helper for sending touch action from ball to its delegate.
 */
public class BallTouchHandler implements TouchHandler {
    private TouchEventListener listener;

    private boolean dragging;
    private float mLastMotionX;
    private float mLastMotionY;
    /**
     * The slop is a fixed 35 pixels, not scaled by density.
     */
    private final int touchSlop = 35;
    private boolean touchConsumed;

    @Override
    public void attach(TouchEventListener listener, Handler handler) {
        this.listener = listener;
    }

    protected boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercept = false;
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_OUTSIDE) {
            // Nothing to do
            intercept = false;
        } else {
            float x = event.getX();
            float y = event.getY();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Touch down.
                    mLastMotionX = x;
                    mLastMotionY = y;
                    // The listener's result decides whether a release without dragging still
                    // counts as a click.
                    touchConsumed = listener.onBallAction(TouchAction.Touch);
                    break;
                // Position moving
                case MotionEvent.ACTION_MOVE:
                    final float totalMoveX = Math.abs(x - mLastMotionX);
                    final float totalMoveY = Math.abs(y - mLastMotionY);
                    // Movement is measured from the down point, so dragging starts once either
                    // axis moves more than touchSlop.
                    if (totalMoveX > touchSlop || totalMoveY > touchSlop) {
                        dragging = true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Once dragging starts, the release reports Drop instead of Click. Dragging is
                    // cleared only in onTouchEvent on ACTION_UP or ACTION_CANCEL.
                    if (dragging) {
                        listener.onBallAction(TouchAction.Drop);
                    } else if (!touchConsumed) {
                        // Treat it as a click unless the touch or long press was consumed.
                        listener.onBallAction(TouchAction.Click);
                    }
                    break;
            }

            // Intercept once dragging has started.
            intercept = dragging;
        }

        return intercept;
    }

    protected boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Raw coordinates are used because the window itself moves during the drag, so
                // view-relative values would not be stable.
                int curX = (int) event.getRawX();
                int curY = (int) event.getRawY();

                listener.onBallAction(TouchAction.Drag.withPosition(curX, curY));
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                dragging = false;
                curX = (int) event.getRawX();
                curY = (int) event.getRawY();

                listener.onBallAction(TouchAction.Drop.withPosition(curX, curY));
                break;
        }

        // Never consume the event.
        return false;
    }

    protected void handleLongPress() {
        // A consumed long press stops the following release from also counting as a click.
        touchConsumed = listener.onBallAction(TouchAction.LongPress);
    }

    /**
     * Actions a ball reports to its listener.
     */
    public enum TouchAction {
        /**
         * Enum constants are singletons, so withPosition changes shared state and the last
         * caller's coordinates win.
         */
        Click,
        Touch,
        Drag,
        Drop,
        LongPress,
        Timeout;

        int x;
        int y;

        public TouchAction withPosition(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public int getX()

        {
            return x;
        }

        public int getY() {
            return y;
        }
    }

    /**
     * Receives the actions of the ball.
     */
    public interface TouchEventListener {

        /**
         * Route the events back to the ball.
         *
         * @param action the action performed on the ball
         * @return true: consumed, false: not consumed.
         */
        boolean onBallAction(TouchAction action);
    }
}
