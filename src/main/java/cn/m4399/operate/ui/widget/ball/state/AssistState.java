/*
 * Base for the floating ball's states: each subclass maps a touch action to the next state in
 * nextState, moves the view toward a given next state in transit, and sets the view's content in
 * apply. The constructor reads the logo style from the config once per instance, and subclasses
 * use it to pick an icon name from logoNames. The shared helpers build three animations: a
 * half-size slide toward the docked edge, a slide back out, and a fade to 60% opacity. The timeout
 * delays and the timeoutTask field serve the subclasses that schedule their own timeout.
 */
package cn.m4399.operate.ui.widget.ball.state;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.BallTouchHandler;

public abstract class AssistState {
    public interface TransitionCallback {
        void onDone();
    }

    public interface AnimationEndCallback {
        void onAnimationEnd();
    }

    // transform between different states
    public abstract void transit(AssistView assistView, AssistState nextState, TransitionCallback callback);

    // return next state according to the action
    public abstract AssistState nextState(BallTouchHandler.TouchAction action);

    // change the view component of assist window
    public abstract void apply(AssistView assistView);

    protected String tag;
    /**
     * Sixty-second delay, used by the hidden state before it reports a timeout.
     */
    protected final long timeoutMillis = 60000;
    /**
     * Three-second delay, used by the touch and lock states before they report a timeout.
     */
    protected final long delayMillis = 3000;
    /**
     * Holds the runnable a subclass last posted for its timeout; the lock state posts without
     * setting it.
     */
    protected Runnable timeoutTask;
    protected int mStyle;

    /**
     * Icon names indexed by the configured logo style; the style must be 0 to 3, or any state that
     * indexes this array throws when it is constructed.
     */
    public static String[] logoNames = new String[]{
            "m4399_ope_pop_logo_one_normal",
            "m4399_ope_pop_logo_two_normal",
            "m4399_ope_pop_logo_three_normal",
            "m4399_ope_pop_logo_four_normal",
    };

    public AssistState() {
        // Read at construction, so a change to the config only affects states created afterwards.
        this.mStyle = OperateCenter.getInstance().getConfig().getPopLogoStyle();
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    protected Animation createSetAnimation(OperateCenterConfig.PopWinPosition position, int size, final AnimationEndCallback callback) {
        // True makes the child animations share this set's interpolator.
        AnimationSet set = new AnimationSet(true);
        Animation trans = createMoveAnimation(position, size);
        set.addAnimation(trans);

        // Keeps the view at its moved position once the set finishes, instead of snapping back.
        set.setFillAfter(true);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // callback must be non-null; it runs once the whole set has finished.
                callback.onAnimationEnd();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return set;
    }

    public Animation createFadeAnimation() {
        // Fades from full to 60% opacity over 3.1 s and plays once; fill-after is not set, so the
        // view returns to full opacity when the fade ends.
        Animation animaGone = new AlphaAnimation(1.0f, 0.6f);
        animaGone.setDuration(3100);
        animaGone.setRepeatCount(0);
        animaGone.reset();
        return animaGone;
    }

    /**
     * Slides the view by half its size toward the edge given by position, and any other position
     * is treated as left. For size 100 at POS_RIGHT, x goes from 0 to 50 in 75 ms.
     */
    private Animation createMoveAnimation(OperateCenterConfig.PopWinPosition position, float size) {
        Animation trans = null;
        if (position == OperateCenterConfig.PopWinPosition.POS_BOTTOM) {
            trans = new TranslateAnimation(0, 0, 0, size / 2);
        } else if (position == OperateCenterConfig.PopWinPosition.POS_RIGHT) {
            trans = new TranslateAnimation(0, size / 2, 0, 0);
        } else if (position == OperateCenterConfig.PopWinPosition.POS_TOP) {
            trans = new TranslateAnimation(0, 0, 0, -(size / 2));
        } else {
            trans = new TranslateAnimation(0, -(size / 2), 0, 0);
        }

        // The start time is set to 3100, the same length as the fade.
        trans.setStartTime(3100);
        trans.setDuration(75);
        trans.setFillAfter(true);
        return trans;
    }

    /**
     * Reverses the half-size slide: the view starts offset by size / 2 toward the edge and returns
     * to 0 over 150 ms. Here size / 2 is integer division, so an odd size of 101 gives 50.
     */
    protected Animation createMoveOutAnimation(OperateCenterConfig.PopWinPosition position, int size, final AnimationEndCallback callback) {
        Animation out = null;
        if (position == OperateCenterConfig.PopWinPosition.POS_BOTTOM) {
            out = new TranslateAnimation(0, 0, size / 2, 0);
        } else if (position == OperateCenterConfig.PopWinPosition.POS_RIGHT) {
            out = new TranslateAnimation(size / 2, 0, 0, 0);
        } else if (position == OperateCenterConfig.PopWinPosition.POS_TOP) {
            out = new TranslateAnimation(0, 0, -size / 2, 0);
        } else {
            out = new TranslateAnimation(-size / 2, 0, 0, 0);
        }

        out.setDuration(150);
        out.setFillAfter(true);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                callback.onAnimationEnd();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return out;
    }
}
