package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 支付按钮：点击后被置为不可用时，隔一段时间自动恢复可用，防止重复提交又不至于一直卡住。
 */
public class TimedEnabledButton extends Button {
    /**
     * The same span as BaseFragment's pay throttle.
     */
    private static final long ENABLE_DELAY = 2500;

    private final Runnable enableTask = new Runnable() {
        @Override
        public void run() {
            // This calls super.setEnabled, so re-enabling does not post the task again.
            TimedEnabledButton.super.setEnabled(true);
        }
    };

    public TimedEnabledButton(Context context) {
        super(context);
    }

    public TimedEnabledButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Disabling is timed: the button enables itself again after ENABLE_DELAY.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Any pending re-enable is dropped first, so only the last disable's timer runs, and
        // enabling cancels it.
        removeCallbacks(enableTask);
        super.setEnabled(enabled);
        // enableTask is still null while the super constructor applies attributes.
        if (!enabled && enableTask != null) {
            postDelayed(enableTask, ENABLE_DELAY);
        }
    }

    /**
     * Disables the button until it is enabled again by a caller.
     */
    public void disable() {
        setActive(false);
    }

    /**
     * Enables or disables the button with no timer.
     */
    public void setActive(boolean active) {
        // Dropping the pending task keeps an earlier timed disable from re-enabling the button.
        removeCallbacks(enableTask);
        super.setEnabled(active);
    }
}
