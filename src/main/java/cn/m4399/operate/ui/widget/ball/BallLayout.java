/*
 * Works out where a floating ball and its pop-up go on screen, in pixels measured from the
 * top-left corner. The constructor reads the screen size and the dp-based sizes. It then restores
 * the ball position and the pop-up side from the "setting" SharedPreferences, or falls back to an
 * edge default; savePosition writes the same keys back. updatePosition picks a side from a touch
 * point, resolvePopBackground derives the pop-up offsets and a background drawable for that side,
 * and adjustForEvent then shifts those offsets according to the ball state.
 */
package cn.m4399.operate.ui.widget.ball;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.ui.widget.ball.state.AssistState;
import cn.m4399.operate.ui.widget.ball.state.HideState;
import cn.m4399.operate.ui.widget.ball.state.LockState;
import cn.m4399.operate.ui.widget.ball.state.TimeoutState;
import cn.m4399.operate.ui.widget.ball.state.TouchState;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * Layout helper of the floating ball widget. It handles:
 * 1. The position and size of the floating ball.
 * 2. The position and orientation of the pop-up window.
 */
public class BallLayout {
    /**
     * Ball position in screen pixels, changed through setX/setY, restored by loadPosition or set
     * by resetDefaultPosition, and persisted by savePosition.
     */
    private int posX;
    private int posY;
    /**
     * Pop-up offsets written by resolvePopBackground and adjustForEvent and read through
     * getPopX/getPopY.
     */
    private int popX;
    private int popY;
    /**
     * Always 0; it is added to every derived coordinate, so it shifts nothing.
     */
    private final int zeroOffset = 0;
    private final int screenWidth;
    private final int screenHeight;
    /**
     * Side the pop-up opens on: the configured value at first, then the saved value, then whatever
     * updatePosition last chose.
     */
    private OperateCenterConfig.PopWinPosition popPosition;
    private int closeAreaWidth;
    private int closeAreaHeight;
    private int closeAreaBottomMargin;
    private int popWidth;
    private int popHeight;
    private int edgeMargin;
    private Rect closeAreaBounds;
    /**
     * Ball size captured by resolvePopBackground; it stays 0 until that method runs, so
     * adjustForEvent should follow it.
     */
    private int popSize;
    private SharedPreferences prefs;

    public BallLayout(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(
                "setting", Context.MODE_PRIVATE);
        popPosition = OperateCenter.getInstance().getConfig().getPopWinPosition();

        screenWidth = SdkContext.getInstance().getDeviceInfo().getWidth();
        screenHeight = SdkContext.getInstance().getDeviceInfo().getHeight();

        closeAreaWidth = ResourceUtils.dpToPx(300.0F);
        closeAreaHeight = ResourceUtils.dpToPx(50.0F);
        closeAreaBottomMargin = ResourceUtils.dpToPx(8.0F);

        popWidth = ResourceUtils.dpToPx(200.0F);
        popHeight = ResourceUtils.dpToPx(50.0F);
        edgeMargin = ResourceUtils.dpToPx(5.0F);
        // Computed once from the screen size read above, so it does not follow later screen-size
        // changes.
        closeAreaBounds = computeCloseAreaBounds();

        // The saved position is used only when all four keys exist and the saved orientation
        // equals the configured one; otherwise the ball goes to the default spot on the configured
        // edge.
        if (prefs.contains("x_position") && prefs.contains("y_position")
                && prefs.contains("direction")
                && prefs.contains("screen_orentation")
                && prefs.getInt("screen_orentation", -1) ==
                OperateCenter.getInstance().getConfig().getOrientation()) {
            loadPosition();
        } else {
            resetDefaultPosition();
        }
    }

    private void loadPosition() {
        // Positions are stored as floats and truncated back to int here.
        posX = (int) prefs.getFloat("x_position", -1);
        posY = (int) prefs.getFloat("y_position", -1);
        // Expects the enum name that savePosition wrote under "direction".
        popPosition = OperateCenterConfig.PopWinPosition
                .valueOf(prefs.getString("direction", ""));
    }

    public int getPopWidth() {
        return popWidth;
    }

    public int getPopHeight() {
        return popHeight;
    }

    public void setX(int x) {
        posX = x;
    }

    public void setY(int y) {
        posY = y;
    }

    /**
     * Sets popX/popY from the ball position and popPosition, and returns the drawable id that
     * matches that side and corner. For left and right the pop-up sits beside the ball; for top
     * and bottom it sits above or below it.
     */
    public int resolvePopBackground(AssistView ball) {
        int resId = 0;
        popSize = ball.getSize();
        int mid = screenWidth >> 1;
        if (popPosition == OperateCenterConfig.PopWinPosition.POS_LEFT) {
            popX = zeroOffset + popSize;

            // Near the top (ball y smaller than the pop-up height), the pop-up aligns its top with
            // the ball and uses the top-corner background.
            if (posY < popHeight) {
                popY = posY;
                resId = ResourceUtils.getDrawableId("m4399_ope_ball_pop_lt_bg");
            } else {
                // Otherwise the pop-up's bottom sits 30 px below the ball's y; for example, with
                // posY 600 and popHeight 150, popY is 480.
                popY = posY - popHeight + 30;
                resId = ResourceUtils.getDrawableId("m4399_ope_ball_pop_lc_bg");
            }
        } else if (popPosition == OperateCenterConfig.PopWinPosition.POS_RIGHT) {
            // Places the pop-up so its right edge is popSize + 20 px inside the right screen edge.
            popX = zeroOffset + screenWidth - popSize - popWidth - 20;

            if (posY < popHeight) {
                popY = posY;
                resId = ResourceUtils.getDrawableId("m4399_ope_ball_pop_rt_bg");
            } else {
                popY = posY - popHeight + 30;
                resId = ResourceUtils.getDrawableId("m4399_ope_ball_pop_rc_bg");
            }
        } else if (popPosition == OperateCenterConfig.PopWinPosition.POS_TOP) {
            popY = zeroOffset + popSize;
            // The ball's x against half the screen width decides whether the pop-up extends
            // rightward from the ball or leftward from it.
            if (posX <= mid) {
                popX = posX + edgeMargin;
                resId = ResourceUtils.getDrawableId("m4399_ope_ball_pop_top_lt_bg");
            } else {
                // Aligns the pop-up's right edge with the ball's right edge, minus edgeMargin.
                popX = posX + popSize - popWidth - edgeMargin;
                resId = ResourceUtils.getDrawableId("m4399_ope_ball_pop_top_rt_bg");
            }
        } else {
            // Puts the pop-up's bottom popSize/2 + 20 px above the ball's y.
            popY = zeroOffset + posY - popHeight - (popSize >> 1) - 20;
            if (posX <= mid) {
                popX = posX + edgeMargin;
                resId = ResourceUtils.getDrawableId("m4399_ope_ball_pop_bottom_lb_bg");
            } else {
                popX = posX + popSize - popWidth - edgeMargin;
                resId = ResourceUtils.getDrawableId("m4399_ope_ball_pop_bottom_rb_bg");
            }
        }
        return resId;
    }

    /**
     * Recomputes only the coordinate on the ball's side. Touch and Lock restore the base offsets
     * from resolvePopBackground. Hide and Timeout move the pop-up half a ball toward its edge; for
     * example, with popSize 120 on the left, popX goes from 120 to 60. Other states change
     * nothing.
     */
    public void adjustForEvent(AssistState state) {
        int movedSize = popSize >> 1;
        if (state instanceof TouchState || state instanceof LockState) {
            switch (popPosition) {
                case POS_LEFT:
                    popX = zeroOffset + popSize;
                    break;
                case POS_RIGHT:
                    popX = zeroOffset + screenWidth - popSize - popWidth - 20;
                    break;
                case POS_TOP:
                    popY = zeroOffset + popSize;
                    break;
                case POS_BOTTOM:
                    popY = zeroOffset + posY - popHeight - (popSize >> 1) - 20;
                    break;
                default:
                    break;
            }
        } else if (state instanceof HideState || state instanceof TimeoutState) {
            switch (popPosition) {
                case POS_LEFT:
                    popX = zeroOffset + popSize - movedSize;
                    break;
                case POS_RIGHT:
                    popX = zeroOffset + screenWidth - popSize - popWidth - 20 + movedSize;
                    break;
                case POS_TOP:
                    popY = zeroOffset + popSize - movedSize;
                    break;
                case POS_BOTTOM:
                    popY = zeroOffset + posY - popHeight - (popSize >> 1) - 20 + movedSize;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Chooses the pop-up side from a raw touch point. With a height of 1920, slop is 320: y ≤ 320
     * gives top and y ≥ 1600 gives bottom. Between those, x decides left or right (width 1080: x <
     * 540 is left).
     */
    public OperateCenterConfig.PopWinPosition updatePosition(int curX, int curY) {
        int mid = screenWidth >> 1;
        int slop = screenHeight / 6;

        if (curY <= slop) {
            popPosition = OperateCenterConfig.PopWinPosition.POS_TOP;
        } else if (curY >= slop * 5) {
            popPosition = OperateCenterConfig.PopWinPosition.POS_BOTTOM;
        } else {
            // Rect.contains excludes the right edge, so x equal to mid falls through to the
            // right-hand rectangle.
            Rect rect0 = new Rect(0, slop, mid, screenHeight - slop);
            if (rect0.contains(curX, curY)) {
                popPosition = OperateCenterConfig.PopWinPosition.POS_LEFT;
            } else {
                // Extends to twice the width, so any x from mid upward counts as right; a point
                // that matches neither rectangle keeps the previous side.
                Rect rect1 = new Rect(mid, slop, screenWidth << 1, screenHeight - slop);
                if (rect1.contains(curX, curY)) {
                    popPosition = OperateCenterConfig.PopWinPosition.POS_RIGHT;
                }
            }
        }

        return popPosition;
    }

    /**
     * Centers the ball on the configured edge; for example, with the right edge and a 1080×1920
     * screen it goes to (1080, 960).
     */
    private void resetDefaultPosition() {
        // First use or orientation had changed, then it will reset default position.
        switch (popPosition) {
            case POS_LEFT:
                posX = 0;
                posY = screenHeight >> 1;
                break;
            case POS_RIGHT:
                posX = screenWidth;
                posY = screenHeight >> 1;
                break;
            case POS_TOP:
                posX = screenWidth >> 1;
                posY = 0;
                break;
            case POS_BOTTOM:
                posX = screenWidth >> 1;
                posY = screenHeight;
                break;

        }
    }

    /**
     * Writes the four keys the constructor checks; apply() updates memory at once and writes to
     * disk in the background.
     */
    public void savePosition() {
        prefs.edit()
                .putFloat("x_position", posX)
                .putFloat("y_position", posY)
                .putString("direction", popPosition.name())
                .putInt("screen_orentation", OperateCenter.getInstance().getConfig().getOrientation())
                .apply();
    }

    public OperateCenterConfig.PopWinPosition getPopPosition() {
        return popPosition;
    }

    public int getX() {
        return posX;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getY() {
        return posY;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getCloseAreaWidth() {
        return closeAreaWidth;
    }

    public int getCloseAreaHeight() {
        return closeAreaHeight;
    }

    public int getCloseAreaBottomMargin() {
        return closeAreaBottomMargin;
    }

    public Rect getCloseAreaBounds() {
        return closeAreaBounds;
    }

    public int getPopX() {
        return popX;
    }

    public int getPopY() {
        return popY;
    }

    /**
     * Builds parameters for a sub-panel window attached to the given token. TOP|LEFT gravity makes
     * the x/y offsets count from the screen's top-left corner.
     */
    protected WindowManager.LayoutParams createLayoutParams(IBinder token) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        lp.gravity = Gravity.TOP | Gravity.LEFT; // Originator of positions.
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.flags = adjustFlags(lp.flags);
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
        lp.token = token;
        // -1 is passed as the animation resource, so no style resource is named for window
        // transitions.
        lp.windowAnimations = -1;
        lp.setTitle("GameAssistantWindow:" + Integer.toHexString(hashCode()));

        return lp;
    }

    /**
     * Clears the six listed flags and then sets only FLAG_NOT_FOCUSABLE, so the window gets
     * touches but never key focus.
     */
    protected int adjustFlags(int flags) {
        flags = flags & ~(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        return flags;
    }

    /**
     * Computes the bounds of the sensitive rect.
     *
     * @return Rect
     */
    protected Rect computeCloseAreaBounds() {
        // Centers the close area horizontally; for example, width 1080 with closeAreaWidth 900
        // gives left 90 and right 990.
        int left = zeroOffset + (screenWidth >> 1) - (closeAreaWidth >> 1);
        // The top sits closeAreaHeight plus the bottom margin above the screen's bottom edge.
        int top = zeroOffset + screenHeight - closeAreaHeight - closeAreaBottomMargin;
        int right = zeroOffset + (screenWidth >> 1) + (closeAreaWidth >> 1);
        // The sensitive rect only needs to contain the bottom-center of the screen.
        int bottom = zeroOffset + (screenHeight << 1);

        return new Rect(left, top, right, bottom);
    }
}
