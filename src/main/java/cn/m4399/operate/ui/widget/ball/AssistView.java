/*
 * Draws the floating assist ball as a view added directly to the WindowManager, showing either a
 * logo or a colored ping readout that may carry a lock badge. attachToWindow must be called first:
 * it binds the child views, adds the ball at the BallLayout coordinates, routes long presses and
 * touches to the BallTouchHandler and, when the game has a ping address, starts the ping thread.
 * Each ping result reaches updatePingState on the handler's thread, which chooses between logo and
 * ping display. Drags and snaps go through updateLayoutPosition, which keeps the ball on screen
 * and writes its corner back into BallLayout.
 */
package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig.PopWinPosition;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.ui.widget.RotateTextView;
import cn.m4399.operate.ui.widget.ball.state.HideState;
import cn.m4399.operate.ui.widget.ball.state.TimeoutState;
import cn.m4399.operate.util.PingUtil;
import cn.m4399.recharge.utils.common.AppUtil;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

/***
 * 辅助球
 */
public class AssistView extends RelativeLayout {
    private OnFinishListener sizeListener; // 尺寸获取后监听者
    /**
     * Last animation passed to showWithAnimation; updatePingState replays it when it switches
     * between logo and ping.
     */
    private Animation mAnimation;
    private WindowManager mWindowManager;
    private BallLayout position;// 控制球体的弹窗 位置的类
    private BallTouchHandler touchHandler; // 拖动球，长按两种touch event 处理类

    private ImageView logoView;
    private ImageView dotView;
    private RelativeLayout pingContainer;

    private ImageView lockView;
    private RotateTextView pingTextView;

    private boolean needSnap = false;// 判断是否在touch_up 时自动吸附至边缘
    /**
     * Logo width in pixels, read in onMeasure; it stays zero until the logo has a width, and half
     * of it is the margin used to keep the ball on screen.
     */
    private int mSize;
    private String iconName = "";

    private PingListener pingListener; // ping值更新后的监听者
    /**
     * Written by the ping thread and read on the UI thread; values of -1 or less keep canShowPing
     * false, and values of 0 or less are handled as failures by updatePingState.
     */
    private volatile int pingValue = -1; // ping值
    private long pingStartTime = 0L; // 开始ping值时间，单位ms
    private int prePingValue = -1; // 前一个ping值

    public AssistView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPingReceiver(PingListener pingListener) {
        this.pingListener = pingListener;
    }

    /**
     * Ping can be shown only when the game has a ping address and a value above -1 is stored.
     */
    public boolean canShowPing() {
        return SdkContext.getInstance().getGameInfo().hasPingAddress() && pingValue > -1;
    }

    /**
     * Runs for each ping result. A positive value switches from logo to ping display and is kept
     * as the last good value. A value of zero or below starts a 3-second grace period: under 3 s
     * the last good value is put back and nothing is reported; once 3 s have passed and the ping
     * is still visible, the logo returns. If no good value has been seen yet, the logo is shown
     * straight away.
     */
    private void updatePingState() {
        if (pingValue <= 0) {
            // Only the first failure in a row sets the start time; a positive result resets it to
            // zero.
            if (pingStartTime == 0L) {
                pingStartTime = System.currentTimeMillis();
            }
            long endTime = System.currentTimeMillis();
            if (prePingValue == -1) {
                pingContainer.clearAnimation();
                pingContainer.setVisibility(View.GONE);
                logoView.setVisibility(View.VISIBLE);
            } else if ((endTime - pingStartTime) / 1000L >= 3
                    && pingContainer.getVisibility() == View.VISIBLE) {// 当ping值连续不大于0时，间隔3s后，更新圆球
                Logger.debug("AssistView 超过3s，mPrePingValue=" + prePingValue + "===mPingRe.getVisibility()"
                        + "=" + pingContainer.getVisibility());
                pingContainer.clearAnimation();
                pingContainer.setVisibility(View.GONE);
                showWithAnimation(mAnimation);
                logoView.setVisibility(View.VISIBLE);
            } else if ((endTime - pingStartTime) / 1000L < 3) {
                pingValue = prePingValue;
                return;
            }
        } else {
            prePingValue = pingValue;
            pingStartTime = 0L;
            logoView.clearAnimation();
            if (logoView.getVisibility() == View.VISIBLE) {
                showWithAnimation(mAnimation);
                logoView.setVisibility(View.GONE);
                pingContainer.setVisibility(View.VISIBLE);
            }
            updatePingColor();
            // The floating ball's ping observer, when one is registered, is told each time a good
            // value is displayed.
            if (SdkContext.getInstance().getFloatingBall().getPingObserver() != null) {
                SdkContext.getInstance().getFloatingBall().getPingObserver().onPingShown(AssistView.this);
            }
        }

        // Reached for good values and for failures once the grace period is over or when no good
        // value exists yet, so listeners can receive zero or negative values.
        if (pingListener != null) {
            pingListener.onPingChanged(pingValue);
        }
    }

    /**
     * Picks the badge color from game-info thresholds: below the fluent limit green, below the
     * normal limit orange, otherwise red; with limits 100 and 200, a ping of 150 is orange and 200
     * is red.
     */
    private void updatePingColor() {
        if (pingValue < SdkContext.getInstance().getGameInfo().getPingFluentLimit()) {
            pingTextView.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_ping_green"));
        } else if (pingValue < SdkContext.getInstance().getGameInfo().getPingNormalLimit()) {
            pingTextView.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_ping_orange"));
        } else {
            pingTextView.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_ping_red"));
        }
    }

    /**
     * Shows the value over a second line "ms", upright and unpadded, on a fully opaque background;
     * any lock badge is removed first.
     */
    public void showPingWithUnit() {
        if (canShowPing()) {
            if (lockView != null) {
                pingContainer.removeView(lockView);
                lockView = null;
            }
            pingTextView.setDegrees(0);
            pingTextView.setPadding(0, 0, 0, 0);
            pingTextView
                    .setText(pingValue + "\n" + "ms");
            if (pingTextView.getBackground() != null) {
                pingTextView.getBackground().setAlpha(255);// 0-255
            }
        }
    }

    /**
     * Shows the bare value turned toward the edge the ball sits on, 90 degrees on the left and 270
     * on the right, padded on one side, over a partly transparent background. For top and bottom,
     * the current rotation is left as it is.
     */
    public void showPingAtSide() {
        if (canShowPing()) {
            if (lockView != null) {
                pingContainer.removeView(lockView);
                lockView = null;
            }
            pingTextView.setText("" + pingValue);
            if (position.getPopPosition() == PopWinPosition.POS_LEFT) {
                pingTextView.setDegrees(90);
                pingTextView.setPadding(0, 0, 0, ResourceUtils.dipToPx(18));
            } else if (position.getPopPosition() == PopWinPosition.POS_RIGHT) {
                pingTextView.setDegrees(270);
                pingTextView.setPadding(0, 0, 0, ResourceUtils.dipToPx(18));
            } else if (position.getPopPosition() == PopWinPosition.POS_TOP) {
                pingTextView.setPadding(0, ResourceUtils.dipToPx(12), 0, 0);
            } else if (position.getPopPosition() == PopWinPosition.POS_BOTTOM) {
                pingTextView.setPadding(0, 0, 0, ResourceUtils.dipToPx(18));
            }
            if (pingTextView.getBackground() != null) {
                pingTextView.getBackground().setAlpha(180);// 0-255
            }
        }
    }

    /**
     * Shows the value upright with a small lock image centred horizontally 20 dp from the top,
     * reusing the existing lock view when there is one.
     */
    public void showLockedPing() {
        if (canShowPing()) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ResourceUtils.dipToPx(8), ResourceUtils.dipToPx(8));
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            layoutParams.setMargins(0, ResourceUtils.dipToPx(20), 0, 0);
            if (lockView != null) {
                lockView.setLayoutParams(layoutParams);
            } else {
                lockView = new ImageView(getContext());
                lockView.setLayoutParams(layoutParams);
                lockView.setImageResource(ResourceUtils.getDrawableId("m4399_ope_ping_lock"));

                pingContainer.addView(lockView);
            }

            pingTextView.setText("" + pingValue);
            pingTextView.setDegrees(0);
            pingTextView.setPadding(0, ResourceUtils.dipToPx(8), 0, 0);
            if (pingTextView.getBackground() != null) {
                pingTextView.getBackground().setAlpha(180);// 0-255
            }
        }
    }

    /**
     * Clears the text and shows only the lock image, placed at an offset that depends on which
     * edge the ball is on.
     */
    public void showLockOnly() {
        if (canShowPing()) {
            pingTextView.setText("");
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ResourceUtils.dipToPx(8), ResourceUtils.dipToPx(8));
            if (lockView == null) {
                lockView = new ImageView(getContext());
                lockView.setLayoutParams(layoutParams);
                lockView.setImageResource(ResourceUtils.getDrawableId("m4399_ope_ping_lock"));
                pingContainer.addView(lockView);
            }
            // The rules are added before the params are applied below, so a reused lock view is
            // moved just as a new one is placed.
            if (position.getPopPosition() == PopWinPosition.POS_TOP) {
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                layoutParams.setMargins(0, ResourceUtils.dipToPx(33), 0, 0);
            } else if (position.getPopPosition() == PopWinPosition.POS_LEFT) {
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                layoutParams.setMargins(ResourceUtils.dipToPx(33), 0, 0, 0);
            } else if (position.getPopPosition() == PopWinPosition.POS_RIGHT) {
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                layoutParams.setMargins(ResourceUtils.dipToPx(20), 0, 0, 0);
            } else {
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                layoutParams.setMargins(0, ResourceUtils.dipToPx(20), 0, 0);
            }
            lockView.setLayoutParams(layoutParams);
            if (pingTextView.getBackground() != null) {
                pingTextView.getBackground().setAlpha(180);// 0-255
            }
        }
    }

    /**
     * Must run before any other method here that touches the child views, since they are looked up
     * only in this method.
     */
    public void attachToWindow(Activity activity,
                               BallTouchHandler touchHandler,
                               BallLayout position,
                               OnFinishListener sizeListener) {
        // 1.初始化须用变量
        this.touchHandler = touchHandler;
        this.position = position;
        logoView = (ImageView) findViewById(ResourceUtils.getId("pop_window_logo"));
        dotView = (ImageView) findViewById(ResourceUtils.getId("pop_dot"));
        pingTextView = (RotateTextView) findViewById(ResourceUtils.getId("ping_num_tv"));
        pingContainer = (RelativeLayout) findViewById(ResourceUtils.getId("ping_re"));
        // 2.创建 Assistive Ball
        mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams layoutParams = this.position.createLayoutParams(activity
                .getWindow().getDecorView().getWindowToken());
        layoutParams.x = this.position.getX();
        layoutParams.y = this.position.getY();
        mWindowManager.addView(this, layoutParams);
        // 3.设置监听
        this.sizeListener = sizeListener;
        logoView.setOnLongClickListener(longClickListener);
        pingContainer.setOnLongClickListener(longClickListener);

        if (SdkContext.getInstance().getGameInfo().hasPingAddress()) {
            // Background loop: it pings about once a second and posts 1001 to the UI handler until
            // stopPing nulls this view's mRunnable.
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    // The loop checks the field on every pass, so nulling mRunnable in stopPing
                    // lets the current pass finish, including its one-second sleep and one last
                    // message, before the thread ends.
                    while (mRunnable != null) {
                        pingValue = PingUtil.ping(getContext(),
                                SdkContext.getInstance().getGameInfo().getPingAddress());
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        AssistView.this.mHandler.sendEmptyMessage(1001);
                    }
                }
            };

            new Thread(mRunnable).start();
        }
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructs this view; message 1001 runs updatePingState there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1001:
                    updatePingState();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Shared by the logo and the ping container; returning true consumes the long press, so it
     * goes only to the touch handler.
     */
    OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            touchHandler.handleLongPress();
            return true;
        }
    };

    /**
     * A switch from the timeout icon straight to the hide icon is ignored and the timeout icon
     * stays; any other name is looked up as a drawable and remembered.
     */
    public void setIcon(String icResName) {
        Logger.debug("icResName=" + icResName);
        if (iconName.equals(new TimeoutState().getTag())
                && icResName.equals(new HideState().getTag())) {
            Logger.debug("this bug comes:mPreIconName=" + iconName + ",icResName" + "=" + icResName);
        } else {
            logoView.setImageResource(ResourceUtils.getDrawableId(icResName));
            iconName = icResName;
        }
    }

    public BallLayout getPosition() {
        return position;
    }

    public void setPosition(BallLayout position) {
        this.position = position;
    }

    public int getSize() {
        return mSize;
    }

    /***
     * 显示红点
     */
    public void showDot() {
        if (dotView.getVisibility() != VISIBLE) {
            dotView.clearAnimation();
            dotView.setVisibility(VISIBLE);
        }
    }

    /***
     * 隐藏红点
     */
    public void hideDot() {
        if (dotView.getVisibility() != GONE) {
            dotView.clearAnimation();
            dotView.setVisibility(GONE);
        }
    }

    /**
     * Touch interception and handling both go to the BallTouchHandler set in attachToWindow.
     */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return touchHandler.onInterceptTouchEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return touchHandler.onTouchEvent(event);
    }

    /**
     * Chooses the edge from BallLayout.updatePosition and moves the ball onto it: x goes to 0 or
     * the screen width for left or right, y to the screen height for bottom, and any other result
     * sets y to 0. updateLayoutPosition then keeps the ball on screen, and needSnap makes that
     * call save the position.
     */
    public void snapToEdge(int newX, int newY) {
        // 1.判断自动吸附边沿的位置
        PopWinPosition popPosition = position.updatePosition(newX, newY);
        // 2.设置自动吸附边沿的位置
        if (popPosition == PopWinPosition.POS_LEFT) {
            newX = 0;
        } else if (popPosition == PopWinPosition.POS_RIGHT) {
            newX = position.getScreenWidth();
        } else if (popPosition == PopWinPosition.POS_BOTTOM) {
            newY = position.getScreenHeight();
        } else {
            newY = 0;
        }
        // 3.更新自动吸附边沿的位置
        needSnap = true;
        updateLayoutPosition(newX, newY);
    }

    /**
     * Treats the arguments as the ball's centre: it keeps them on screen, converts them to the
     * top-left corner and updates the window only when something changed. Example with a screen
     * width of 1080 and mSize 100: a centre x of 1200 becomes 1030 and the window x becomes 980; a
     * centre x of 20 becomes 50 and x becomes 0.
     */
    public void updateLayoutPosition(int initialX, int initialY) {
        int mScreenWidth = position.getScreenWidth();
        int mScreeHeight = position.getScreenHeight();
        Logger.debug("updatePos：screenWidth=" + mScreenWidth + ",screeHeight=" + mScreeHeight);

        boolean changed = false;
        // mSize指logo的size，取其一半
        int changingStandar = mSize >> 1;

        if (initialY > mScreeHeight - changingStandar) {
            initialY = mScreeHeight - changingStandar;
        } else if (initialY < changingStandar) {
            initialY = changingStandar;
        }
        Logger.debug("updatePos：currX=" + initialX + ",currY=" + initialY);
        if (initialX > mScreenWidth - changingStandar) {
            initialX = mScreenWidth - changingStandar;
        } else if (initialX < changingStandar) {
            initialX = changingStandar;
        }
        int x = Math.max(0, initialX - changingStandar);
        int y = initialY - changingStandar;
        Logger.debug("updatePos：x=" + x + ",y=" + y);
        // 在某类设备上，当屏幕为横屏时，悬浮球需要特殊处理
        if ((OperateCenter.getInstance().getConfig().getOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || OperateCenter
                .getInstance()
                .getConfig()
                .getOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                && AppUtil.isSpecialDevice(getContext())) {
            // On devices AppUtil flags as special, in a landscape orientation, x is also capped at
            // the screen width minus the side inset AppUtil reports.
            x = Math.max(0, Math.min(initialX - changingStandar, mScreenWidth
                    - AppUtil.getSideInset(getContext())));
            y = initialY - changingStandar;
            Logger.debug("special device updatePos：x=" + x + ",y=" + y);
        }
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
        if (layoutParams.x != x) {
            layoutParams.x = x;
            changed = true;
        }
        if (layoutParams.y != y) {
            layoutParams.y = y;
            changed = true;
        }
        // touch_up 自动吸附过程没有动画
        if (-1 != layoutParams.windowAnimations) {
            layoutParams.windowAnimations = -1;
            changed = true;
        }
        // 重新调整flags
        int newFlag = position.adjustFlags(layoutParams.flags);
        if (newFlag != layoutParams.flags) {
            layoutParams.flags = newFlag;
            changed = true;
        }

        if (changed) {
            mWindowManager.updateViewLayout(this, layoutParams);
        }

        // BallLayout always receives the adjusted corner, but it saves the position only after a
        // snap, not during ordinary moves.
        position.setX(x);
        position.setY(y);
        if (needSnap) {
            position.savePosition();
            needSnap = false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * The logo width is taken on the first measure pass where it is positive, and the size
     * listener is called that one time; until then updateLayoutPosition works with a half-size of
     * 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mSize == 0) {
            mSize = logoView.getWidth();
            if (mSize > 0) {
                sizeListener.onFinish();
            }
        }
    }

    /**
     * Shows the ping container when a value above -1 is stored, otherwise the logo, and plays the
     * animation on whichever is shown; the red dot is animated too unless the animation is an
     * AlphaAnimation or the dot is hidden.
     */
    public void showWithAnimation(Animation animation) {
        mAnimation = animation;
        if (pingValue > -1) {
            logoView.setVisibility(View.GONE);
            pingContainer.setVisibility(View.VISIBLE);
            pingContainer.startAnimation(animation);

        } else {
            pingContainer.setVisibility(View.GONE);
            logoView.setVisibility(View.VISIBLE);
            logoView.startAnimation(animation);
        }

        if (!(animation instanceof AlphaAnimation) && dotView.getVisibility() != View.GONE) {
            dotView.startAnimation(animation);
        }
    }

    public void clearAnimations() {
        logoView.clearAnimation();
        dotView.clearAnimation();
        pingContainer.clearAnimation();
    }

    private volatile Runnable mRunnable;

    public WindowManager getWindowManager() {
        return mWindowManager;
    }

    /***
     * 手动停止ping.
     */
    public void stopPing() {
        // Drops pending ping messages and clears the field that the background loop checks, which
        // ends that loop after its current pass.
        mHandler.removeCallbacks(mRunnable);
        mHandler.removeMessages(1001);
        mHandler.removeCallbacksAndMessages(null);
        mRunnable = null;
    }

    public interface OnFinishListener {
        void onFinish();
    }

    /***
     * pingValue 更新后回调.
     */
    public interface PingListener {
        void onPingChanged(int newPingValue);
    }
}
