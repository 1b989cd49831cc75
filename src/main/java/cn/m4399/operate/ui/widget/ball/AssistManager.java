/*
 * Runs a floating assistant ball over the host activity. It builds the ball, a close area and
 * three pop views in the window, feeds touch actions through the ball's state objects, and shows
 * prompts, notices and a delay-coupon countdown beside the ball. create() builds everything only
 * once login, the assistant switch and the user's checks allow it; the ball's finish callback then
 * queries the delay coupon and loads notices, whose results drive the delay and prompt pop views.
 * The countdown runs on a background thread that decrements remainSeconds and posts to
 * tickHandler, which saves progress per coupon serial. destroy() saves and stops the countdown,
 * removes both window views and drops the pop views.
 */
package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;

import cn.m4399.common.ApiCallback;
import cn.m4399.common.ApiResult;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.config.ApiUrls;
import cn.m4399.operate.config.LoginNoticeChecker;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.config.StatisticsReporter;
import cn.m4399.operate.control.accountcenter.AccountCenterNavigator;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.DialogGetWarn;
import cn.m4399.operate.ui.widget.ball.BallTouchHandler.TouchAction;
import cn.m4399.operate.ui.widget.ball.state.AssistState;
import cn.m4399.operate.ui.widget.ball.state.TouchState;
import cn.m4399.operate.user.Announcement;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.model.CouponHelper;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class AssistManager implements LoginNoticeChecker.ResultListener,
        BallTouchHandler.TouchEventListener {
    /**
     * Host activity for every window view, intent and toast; setActivity replaces it without
     * rebuilding views that were attached to the previous one.
     */
    private Activity mActivity;
    private AssistView assistView;
    private AccountCenterNavigator requester;
    /**
     * Current ball state, null until resetState runs, which needs a created ball; onBallAction
     * asks it for the next state.
     */
    private AssistState state;
    /**
     * Per-user counters and saved countdowns, created by createViews or bindUid; LockController
     * and the onboarding checks read it.
     */
    private BallPrefs countRecord;
    private LoginNoticeChecker noticeChecker;
    private AssistPopView clockPopView;
    private CouponHelper couponHelper;
    /**
     * Set by the notice check; shows the dot and the message prompt, and is cleared as soon as
     * that prompt opens so it shows once per result.
     */
    private boolean hasMessage;
    /**
     * Announcement from the notice check; while non-null the message prompt can hand over to it,
     * and customPopListener clears it on delete, click or close.
     */
    private Announcement pendingContent;
    private AssistPopView delayPopView;
    private CloseAreaView closeArea;
    private AssistPopView promptPopView;
    /**
     * Set once the ball is dropped on the close area and destroyed, so onBallAction skips the
     * transition animation; only createViews resets it.
     */
    private boolean closeAreaTriggered;
    /**
     * Lets the next run of closePromptTask skip closing after showCustomPopup swaps content in;
     * the task clears the flag either way, so only one run is skipped.
     */
    private boolean suppressClose;
    /**
     * Countdown seconds, decremented by the count thread and read on the handler side;
     * stopCountdown sets it to -1.
     */
    public int remainSeconds;
    private TickListener tickListener;
    private Runnable countRunnable;
    /**
     * Only the thread whose name equals countThreadName keeps counting, so a thread left from an
     * earlier startCountdown stops at its next name check.
     */
    private Thread countThread;
    private String countThreadName;
    /**
     * Runs the touch state's timeout; onBallAction and openNotice remove everything on it, so at
     * most the newest timeout is pending.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds the five-second auto-close tasks of the three pop views; releasePopups clears it.
     */
    private Handler delayHandler = new Handler();
    /**
     * Set when a delay coupon is found and consumed by the showDelayPopup call that opens the pop,
     * so the delay pop opens at most once per coupon query.
     */
    private boolean canShowDelayPopup = false;
    /**
     * remainSeconds at the last save; 0 means no baseline has been taken yet.
     */
    private int lastRemainSeconds = 0;
    /**
     * The no-argument Handler binds to the looper of the thread constructing the manager, and
     * receives the count thread's ticks there.
     */
    private Handler tickHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted by the count thread after each one-second step. For example, the first
                // tick at 599 sets the baseline; when the tick reads 539 the gap is 60, so the
                // value is saved and 539 becomes the new baseline.
                case 1106:
                    Logger.debug("AssistFSM Log mRemainSeconds mTimerHandler=" + remainSeconds);
                    if (lastRemainSeconds == 0) {
                        lastRemainSeconds = remainSeconds;
                    } else if (lastRemainSeconds - remainSeconds == 60) {
                        saveCountdown();
                        lastRemainSeconds = remainSeconds;
                    }
                    // Saving 0 here means a later coupon query reads 0 for this serial instead of
                    // the coupon's own remaining seconds, so the delay pop then shows the
                    // immediate text.
                    if (remainSeconds == 0) {
                        DialogGetWarn.showIfNeeded();
                        saveCountdown();
                    }
                    if (tickListener != null) {
                        tickListener.onTick(remainSeconds);
                    }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Listener for the message prompt; closing it hands over to showPromptPopup, and clicking next
     * swaps in the pending announcement.
     */
    private AssistPopView.PopActionListener promptPopListener = new AssistPopView.PopActionListener() {
        @Override
        public void onDeleteClick() {
            promptPopView.close();
        }

        @Override
        public void onNextClick() {
            showCustomPopup();
        }

        @Override
        public void onContentClick() {
            StatisticsReporter.reportEvent(3);
            updateAssistVisibility();
            // Without an announcement the pop closes; with one it stays open, the ball is reset to
            // the touch look, and the pop is placed against a fresh TouchState.
            if (pendingContent == null) {
                promptPopView.close();
            } else {
                assistView.clearAnimations();
                assistView.setIcon(new TouchState().getTag());
                promptPopView.updatePosition(new TouchState());
            }
            // Runs after the pop handling, and cancels the touch timeout before the notice page
            // opens.
            openNotice();
        }

        @Override
        public void onClose() {
            // hasMessage is already false here, so showPromptPopup can only open the pending
            // announcement, if one is left.
            showPromptPopup();
        }
    };

    /**
     * Listener for the custom announcement; every exit clears pendingContent, so showPromptPopup
     * has nothing more to show until the next notice result.
     */
    private AssistPopView.PopActionListener customPopListener = new AssistPopView.PopActionListener() {
        @Override
        public void onDeleteClick() {
            pendingContent = null;
            promptPopView.close();
        }

        @Override
        public void onNextClick() {

        }

        @Override
        public void onContentClick() {
            StatisticsReporter.reportEvent(3);
            // openCustomUrl reads pendingContent, so it must run before the field is cleared.
            openCustomUrl();
            pendingContent = null;
            promptPopView.close();
        }

        @Override
        public void onClose() {
            pendingContent = null;
        }
    };

    /**
     * Closing the clock prompt hands over to showDelayPopup, so a waiting delay pop opens only
     * after the clock prompt is gone.
     */
    private AssistPopView.PopActionListener clockPopListener = new AssistPopView.PopActionListener() {
        @Override
        public void onDeleteClick() {
            clockPopView.close();
        }

        @Override
        public void onNextClick() {

        }

        @Override
        public void onContentClick() {

        }

        @Override
        public void onClose() {
            showDelayPopup();
        }
    };

    private AssistPopView.PopActionListener delayPopListener = new AssistPopView.PopActionListener() {
        @Override
        public void onDeleteClick() {
            delayPopView.close();
        }

        @Override
        public void onNextClick() {

        }

        @Override
        public void onContentClick() {
            // FRG_TYPE 1 is the extra passed to the user centre from the delay pop.
            Intent intent = new Intent(mActivity, UserCenterActivity.class);
            intent.putExtra("FRG_TYPE", 1);
            mActivity.startActivity(intent);
            delayPopView.close();
        }

        @Override
        public void onClose() {
            // After the delay pop closes, a waiting message or announcement prompt gets its turn,
            // which completes the clock, delay, prompt chain.
            showPromptPopup();
        }
    };

    /**
     * Five-second auto-close for the prompt pop, posted by every path that shows or swaps its
     * content.
     */
    Runnable closePromptTask = new Runnable() {
        @Override
        public void run() {
            // When showCustomPopup set suppressClose, this run leaves the pop open and the task
            // posted with the new content closes it later.
            if (!suppressClose) {
                promptPopView.close();
            }
            suppressClose = false;
        }
    };

    Runnable closeClockTask = new Runnable() {
        @Override
        public void run() {
            clockPopView.close();
        }
    };

    Runnable closeDelayTask = new Runnable() {
        @Override
        public void run() {
            delayPopView.close();
        }
    };

    /**
     * Null before the ball is created or after resetState has not yet run.
     */
    public AssistState getState() {
        return state;
    }

    public AssistManager(Activity activity) {
        mActivity = activity;
    }

    /**
     * Receives remainSeconds after each countdown step, on tickHandler's thread.
     */
    public interface TickListener {
        void onTick(int second);
    }

    public void setTickListener(TickListener tickListener) {
        this.tickListener = tickListener;
    }

    /**
     * Told each time the ball shows a valid ping.
     */
    public interface PingObserver {
        void onPingShown(AssistView view);
    }

    // The ping text is drawn by the state's look, so the current state is applied again on each
    // new ping.
    private PingObserver pingObserver = new PingObserver() {
        @Override
        public void onPingShown(AssistView view) {
            if (state != null) {
                state.apply(view);
            }
        }
    };

    public PingObserver getPingObserver() {
        return pingObserver;
    }

    /**
     * Lock bookkeeping: a touch on the locked ball is answered with the lock prompt, at most three
     * times a day per user.
     */
    public class LockController {
        /**
         * Both methods delegate to countRecord, which exists only after createViews or bindUid.
         */
        public boolean canShowLockPrompt() {
            return countRecord.canShowClickClock();
        }

        public void onLockTouch() {
            countRecord.incrementClickClock();
        }
    }

    private LockController lockController = new LockController();

    public LockController getLockController() {
        return lockController;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Remembers the activity the ball lives in and creates the ball there; create() does nothing
     * until the user is logged in, and only shows the ball when it already exists.
     */
    public void attach(Activity activity) {
        setActivity(activity);
        create();
    }

    /**
     * The first check wins: an existing ball is only shown again, so calling create twice never
     * builds a second set of views.
     */
    public void create() {
        if (assistView != null) {
            show();
        } else if (!canCreate(mActivity)) {
            Logger.error("isContextAndConfigPermit is false,can't create");
        } else if (!isUserReady()) {
            Logger.debug("isUserReady is false,can't create");
        } else {
            createViews();
        }
    }

    /**
     * Requires an ID check and activation; a vip state of 2 blocks the ball unless force exit is
     * set, so state 2 with force exit still passes.
     */
    private boolean isUserReady() {
        boolean isVipOut =
                ((SdkContext.getInstance().getUserInfo().getVipState() == 2)) && !SdkContext
                        .getInstance().isForceExit();
        boolean isChecker = SdkContext.getInstance().getUserInfo().isIdChecked();
        boolean isActivate = SdkContext.getInstance().getUserInfo().isActivated();
        return isChecker && isActivate && !isVipOut;
    }

    /**
     * Resets the per-ball flags, builds helpers and inflates the close area, ball and three pop
     * views from layout resources. The close area is attached first because the ball takes its
     * BallLayout, and it is hidden at once so it appears only while dragging. The ball's finish
     * callback starts the coupon query, and the ball begins in the touch state.
     */
    private void createViews() {
        hasMessage = false;
        closeAreaTriggered = false;
        suppressClose = false;
        noticeChecker = new LoginNoticeChecker();
        requester = new AccountCenterNavigator(mActivity);
        countRecord = new BallPrefs(SdkContext.getInstance().getUserInfo().getUid());
        closeArea =
                (CloseAreaView) LayoutInflater.from(mActivity).inflate(
                        ResourceUtils.getLayoutId("m4399_ope_ball_close_area_view"), null);
        assistView =
                (AssistView) LayoutInflater.from(mActivity).inflate(
                        ResourceUtils.getLayoutId("m4399_ope_ball_assist_view"), null);
        clockPopView =
                (AssistPopView) LayoutInflater.from(mActivity).inflate(
                        ResourceUtils.getLayoutId("m4399_ope_ball_pop_view"), null);
        promptPopView =
                (AssistPopView) LayoutInflater.from(mActivity).inflate(
                        ResourceUtils.getLayoutId("m4399_ope_ball_pop_view"), null);
        delayPopView =
                (AssistPopView) LayoutInflater.from(mActivity).inflate(
                        ResourceUtils.getLayoutId("m4399_ope_ball_pop_view"), null);
        BallTouchHandler touchHandler = new BallTouchHandler();
        touchHandler.attach(this, mHandler);
        couponHelper = new CouponHelper();
        // Returns before anything is added to the window.
        if (mActivity == null || mActivity.isFinishing()) {
            Logger.error("activity is null or finished,can not create assistview:" + mActivity);
            return;
        }
        closeArea.attach(mActivity);
        hideCloseArea();
        assistView.attachToWindow(mActivity, touchHandler, closeArea.getPosition(),
                new AssistView.OnFinishListener() {
                    @Override
                    public void onFinish() {
                        fetchAndShowCountdown();
                    }
                });
        resetState();
        updateAssistVisibility();
    }

    /**
     * Puts the ball back into TouchState: sets its icon, clears animations, schedules that state's
     * timeout on mHandler and fades it in; the cast needs TouchState to be a TouchHandler.
     */
    public void resetState() {
        // Nothing to reset when the ball was never created (the user centre switches accounts too)
        if (assistView == null) {
            return;
        }
        state = new TouchState();
        assistView.setIcon(state.getTag());
        assistView.clearAnimations();
        ((TouchHandler) state).scheduleTimeout(this, mHandler);
        assistView.showWithAnimation(state.createFadeAnimation());
    }

    /**
     * The close prompt shows once per record, since resetFirstStart clears the flag. The notice
     * checker is loaded whatever the coupon result, and its onResult later drives the prompt pop.
     */
    private void fetchAndShowCountdown() {
        if (countRecord.isFirstStart()) {
            countRecord.resetFirstStart();
            showClockPrompt(ResourceUtils.getString("m4399_ope_pop_close_prompt"),
                    ResourceUtils.getString("m4399_ope_pop_close_prompt_content"));
        }
        couponHelper.queryDelayCoupon(new ApiCallback() {
            @Override
            public void onResult(ApiResult result) {
                noticeChecker.load(AssistManager.this);
                if (result.isSuccess()) {
                    if (couponHelper.getDelayCoupon() != null) {
                        // A saved value for the coupon serial wins; a stored value of -1 or less
                        // falls back to the coupon's own seconds. For example, a saved 300 resumes
                        // the countdown at 300.
                        int readRemainSeconds =
                                countRecord.readInt(couponHelper.getDelayCoupon().getSerial());
                        remainSeconds =
                                readRemainSeconds <= -1 ? couponHelper.getDelayCoupon().getRemainSeconds()
                                        : readRemainSeconds;
                        canShowDelayPopup = true;
                        showDelayPopup();
                    }
                } else {
                    // A failed query leaves no delay pop to show.
                    canShowDelayPopup = false;
                }
            }
        });
    }

    @Override
    public boolean onBallAction(TouchAction action) {
        AssistState newState = state.nextState(action);
        Logger.debug("mCurrentState=" + state.getClass() + ",newState=" + newState.getClass());
        handleClick(action);
        // Clears the old state's timeout and any other task on mHandler, so only the new state's
        // timeout remains.
        mHandler.removeCallbacksAndMessages(null);
        // After destroy() the views are null, so touches still arriving are refused here.
        if (assistView == null || closeArea == null) {
            Logger.debug("accept mAssistView has been destroy");
            return false;
        }
        if (newState instanceof TouchHandler) {
            ((TouchHandler) newState).scheduleTimeout(this, mHandler);
        }
        boolean acceptEvt = !newState.equals(state);
        if (acceptEvt) {
            dispatchDragEvent(action);
        }
        // A drop on the close area has already destroyed the views, so the transition is skipped
        // in that case.
        if (!closeAreaTriggered && acceptEvt) {
            AssistState.TransitionCallback callback = new AssistState.TransitionCallback() {

                @Override
                public void onDone() {
                    // Update pop view immediately after transition done.
                    if (!clockPopView.isClosed()) {
                        clockPopView.updatePosition(newState);
                    }
                    if (!promptPopView.isClosed()) {
                        promptPopView.updatePosition(newState);
                    }
                    if (!delayPopView.isClosed()) {
                        delayPopView.updatePosition(newState);
                    }
                }
            };
            // Animate the assist view into the new state.
            state.transit(assistView, newState, callback);
            state = newState;
        }
        if (acceptEvt) {
            state = newState;
        } else {
            System.out.println("--------- State machine reject event ---------- \n");
        }
        return acceptEvt;
    }

    /**
     * Only the prompt pop is repositioned.
     */
    private void updatePopPositions() {
        promptPopView.updatePosition(this.state);
    }

    private void closeAllPopups() {
        clockPopView.close();
        promptPopView.close();
        delayPopView.close();
    }

    /**
     * A drag reports event 1, closes every pop, shows the close area, highlights it while the
     * touch point is inside and moves the ball. A drop hides the area and then either closes the
     * ball or snaps it to the edge and runs the onboarding prompts.
     */
    private void dispatchDragEvent(TouchAction action) {
        // Captured before any destroy, so the bounds stay usable for the drop test.
        BallLayout position = assistView.getPosition();
        if (action == TouchAction.Drag) {
            StatisticsReporter.reportEvent(1);
            closeAllPopups();
            showCloseArea();
            // The close area bounds from the ball's layout decide whether the touch point is over
            // the close area.
            boolean closeAreaContains =
                    position.getCloseAreaBounds().contains(action.getX(), action.getY());
            if (closeAreaContains) {
                closeArea.showHighlight();
            } else {
                closeArea.showNormal();
            }
            assistView.updateLayoutPosition(action.getX(), action.getY());
        } else if (action == TouchAction.Drop) {
            hideCloseArea();
            boolean closeAreaContains =
                    position.getCloseAreaBounds().contains(action.getX(), action.getY());
            if (closeAreaContains) {
                StatisticsReporter.reportEvent(2);
                destroy();
                // Set after destroy so onBallAction skips animating the removed ball.
                closeAreaTriggered = true;
                ToastUtil.show(mActivity, ResourceUtils.getString("m4399_ope_pop_close_warning"));
            } else {
                assistView.snapToEdge(action.getX(), action.getY());
                // The first drop outside the area marks the drag as done and shows the clock
                // prompt only if the click was not done yet; every later drop tries
                // showPromptPopup instead.
                if (!countRecord.isDragBallDone()) {
                    countRecord.setDragBallDone();
                    if (!countRecord.isClickBallDone()) {
                        showClockPrompt(ResourceUtils.getString("m4399_ope_pop_clock_prompt"),
                                ResourceUtils.getString("m4399_ope_pop_clock_prompt_content"));
                    }
                } else {
                    showPromptPopup();
                }
            }
        }
    }

    /**
     * Acts only while the ball is in TouchState, before onBallAction moves to the new state.
     */
    private void handleClick(TouchAction action) {
        if (!(state instanceof TouchState)) {
            return;
        }
        if (action == TouchAction.Click) {
            StatisticsReporter.reportEvent(5);
            assistView.clearAnimations();
            openUserCenter();
            clockPopView.close();
            assistView.hideDot();
            int vipState = SdkContext.getInstance().getUserInfo().getVipState();
            // For a nonzero vip state this marks the dot as shown, so updateAssistVisibility keeps
            // it hidden unless hasMessage is set.
            if (vipState != 0) {
                SdkContext.getInstance().getUserInfo().setPopDotShown(true);
            }
        }
    }

    /**
     * Swaps the announcement into the already open prompt pop rather than opening a new one, and
     * posts a fresh close task that suppressClose protects from the earlier one.
     */
    private void showCustomPopup() {
        if (pendingContent != null) {
            suppressClose = true;
            promptPopView.setCustomContent(pendingContent);
            promptPopView.setViewClickListener(customPopListener);
            delayHandler.postDelayed(closePromptTask, 5000);
        }
    }

    /**
     * Saving must come before stopCountdown, which sets remainSeconds to -1; in the other order -1
     * would be stored and the next query would fall back to the coupon's own seconds. Window views
     * are removed only when they report a window manager, and since assistView becomes null a
     * later create() builds everything again.
     */
    public void destroy() {
        saveCountdown();
        stopCountdown();
        if (assistView != null && assistView.getWindowManager() != null) {
            assistView.stopPing();
            assistView.getWindowManager().removeViewImmediate(assistView);
            assistView = null;
        }
        if (closeArea != null && closeArea.getWindowManager() != null) {
            closeArea.getWindowManager().removeViewImmediate(closeArea);
            closeArea = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        releasePopups();
        Logger.debug("destroy mAssistView and mCloseArea and popView");
    }

    public void saveCountdown() {
        // Nothing to save when the ball was never created (destroy before a login)
        if (couponHelper != null && couponHelper.getDelayCoupon() != null) {
            countRecord.saveInt(couponHelper.getDelayCoupon().getSerial(), remainSeconds);
        }
    }

    /**
     * The interrupt cuts the thread's sleep short, and nulling countRunnable and setting
     * remainSeconds to -1 makes its loop condition fail at the next check.
     */
    public void stopCountdown() {
        Logger.debug("AssistFSM Log ---removeCountRunnable---");
        if (countThread != null) {
            countThread.interrupt();
        }
        if (tickHandler != null) {
            tickHandler.removeCallbacksAndMessages(null);
            tickHandler.removeCallbacks(countRunnable);
            countRunnable = null;
        }
        remainSeconds = -1;
    }

    /**
     * Clears the notice results and the auto-close tasks, then closes and drops each pop view.
     */
    private void releasePopups() {
        hasMessage = false;
        pendingContent = null;
        delayHandler.removeCallbacksAndMessages(null);
        if (clockPopView != null) {
            clockPopView.close();
            clockPopView = null;
        }
        if (promptPopView != null) {
            promptPopView.close();
            promptPopView = null;
        }
        if (delayPopView != null) {
            delayPopView.close();
            delayPopView = null;
        }
    }

    /**
     * Open pops are set to GONE rather than closed, so show() can bring them back as they were.
     */
    public void hide() {
        if (assistView != null) {
            assistView.setVisibility(View.GONE);
        }
        if (clockPopView != null && !clockPopView.isClosed()) {
            clockPopView.setVisibility(View.GONE);
        }
        if (promptPopView != null && !promptPopView.isClosed()) {
            promptPopView.setVisibility(View.GONE);
        }
        if (delayPopView != null && !delayPopView.isClosed()) {
            delayPopView.setVisibility(View.GONE);
        }
    }

    public void show() {
        if (assistView != null) {
            assistView.setVisibility(View.VISIBLE);
        }
        if (!clockPopView.isClosed()) {
            clockPopView.setVisibility(View.VISIBLE);
        }
        if (!promptPopView.isClosed()) {
            promptPopView.setVisibility(View.VISIBLE);
        }
        if (!delayPopView.isClosed()) {
            delayPopView.setVisibility(View.VISIBLE);
        }
    }

    private void showCloseArea() {
        if (closeArea != null) {
            closeArea.setVisibility(View.VISIBLE);
        }
    }

    private void hideCloseArea() {
        if (closeArea != null) {
            closeArea.setVisibility(View.GONE);
        }
    }

    /**
     * Null game info or config blocks creation; otherwise it needs the assistant switch on, a
     * login and an activity that is not finishing.
     */
    private boolean canCreate(Activity activity) {
        if (SdkContext.getInstance().getGameInfo() == null
                || OperateCenter.getInstance().getConfig() == null) {
            return false;
        }
        boolean isOpenBall = SdkContext.getInstance().getGameInfo().getAssistantEnabled();
        boolean isContext =
                activity != null && !activity.isFinishing();
        return isOpenBall && OperateCenter.getInstance().isLogin() && isContext;
    }

    @Override
    public void onResult(boolean hasMessage, Announcement pendingContent) {
        if (!canCreate(mActivity) || assistView == null) {
            return;
        }
        this.hasMessage = hasMessage;
        this.pendingContent = pendingContent;
        updateAssistVisibility();
        showPromptPopup();
    }

    /**
     * Opens without checking the other pops, and closes itself after five seconds.
     */
    private void showClockPrompt(String title, String message) {
        if (assistView != null) {
            clockPopView.show(mActivity, assistView);
            clockPopView.setViewClickListener(clockPopListener);
            delayHandler.postDelayed(closeClockTask, 5000);
            setClockContent(title, message);
        }
    }

    /**
     * Opens only when no pop is open and a coupon query has allowed it. At 0 seconds it shows the
     * immediate text; above 0 it shows whole minutes and starts the countdown. For example, 150
     * seconds shows 2 and 45 seconds shows 1 instead of 0.
     */
    private void showDelayPopup() {
        if (assistView == null || clockPopView == null || promptPopView == null
                || delayPopView == null) {
            return;
        }
        if (clockPopView.isClosed() && promptPopView.isClosed() && delayPopView.isClosed()
                && canShowDelayPopup) {
            canShowDelayPopup = false;
            delayPopView.show(mActivity, assistView);
            delayPopView.setViewClickListener(delayPopListener);
            delayHandler.postDelayed(closeDelayTask, 5000);
            if (remainSeconds == 0) {
                String highLightPostfix =
                        "<font color='#ff9515'>" + ResourceUtils.getString("m4399_ope_pop_click_look")
                                + "</font>";
                String promptNoCountDown =
                        ResourceUtils.getString("m4399_ope_pop_delay_prompt_righnow") + highLightPostfix;
                delayPopView.setContent(Html.fromHtml(promptNoCountDown));
            } else if (remainSeconds > 0) {
                String highLightPostfix =
                        "<font color='#ff9515'>" + ResourceUtils.getString("m4399_ope_pop_click_look")
                                + "</font>";
                String promptWithCountDown =
                        ResourceUtils.getString("m4399_ope_pop_delay_prompt") + highLightPostfix;
                // Integer division rounds down, so 119 seconds gives 1.
                int minutes = remainSeconds / 60;
                delayPopView
                        .setContent(Html.fromHtml(String.format(promptWithCountDown,
                                minutes != 0 ? minutes : 1)));
                startCountdown(remainSeconds);
            }
        }
    }

    /**
     * 处理游戏内倒计时
     */
    public void startCountdown(final int remainSeconds) {
        // Zero makes the first tick take a fresh save baseline.
        lastRemainSeconds = 0;
        Logger.debug("AssistFSM Log ---createCountThread---");
        this.remainSeconds = remainSeconds;
        countRunnable = new Runnable() {
            public void run() {
                Logger.debug("AssistFSM Log ---run run run--mRemainSeconds=" + AssistManager.this.remainSeconds +
                        "---mTimeCountRunnable=" + countRunnable);
                // The decrement comes before the sleep, so each tick carries the new value.
                // Starting at 3, ticks carry 2, 1 and 0, then the loop ends.
                while (AssistManager.this.remainSeconds > 0 && countRunnable != null) {
                    Logger.debug("mRemainSeconds mRunnable=" + AssistManager.this.remainSeconds);
                    if (!Thread.currentThread().getName().equals(countThreadName)) {
                        Logger.debug("discarded thread:" + Thread.currentThread().getName());
                        break;
                    }
                    AssistManager.this.remainSeconds--;
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Logger.debug("mTimeCountRunnable mRemainSeconds=" + AssistManager.this.remainSeconds);
                    tickHandler.sendEmptyMessage(1106);
                }
            }
        };
        countThread = new Thread(countRunnable);
        // The name is recorded before start(), so the new thread always finds its own name.
        countThreadName = countThread.getName();
        countThread.start();
    }

    /**
     * Opens only when all three pops are closed. A waiting message takes priority and is cleared
     * as it opens; otherwise a pending announcement is shown directly with the custom listener.
     */
    private void showPromptPopup() {
        if (clockPopView == null || promptPopView == null || delayPopView == null) {
            return;
        }
        if (clockPopView.isClosed() && promptPopView.isClosed() && delayPopView.isClosed()) {
            if (hasMessage) {
                hasMessage = false;
                promptPopView.showAtAnchor(mActivity, assistView, state);
                promptPopView.setViewClickListener(promptPopListener);
                String highLightPostfix =
                        "<font color='#ff9515'>" + ResourceUtils.getString("m4399_ope_pop_click_look")
                                + "</font>";
                String messagePrompt =
                        ResourceUtils.getString("m4399_ope_pop_msg_prompt") + highLightPostfix;
                // setNext gets 1 only when an announcement is waiting behind the message.
                if (pendingContent == null) {
                    showPrompt(
                            "",
                            Html.fromHtml(String.format(messagePrompt)),
                            0);
                } else {
                    showPrompt("",
                            Html.fromHtml(String.format(messagePrompt)),
                            1);
                }
                delayHandler.postDelayed(closePromptTask, 5000);
            } else if (pendingContent != null) {
                promptPopView.showAtAnchor(mActivity, assistView, state);
                promptPopView.setViewClickListener(customPopListener);
                promptPopView.setCustomContent(pendingContent);
                delayHandler.postDelayed(closePromptTask, 5000);
            }
        }
    }

    /**
     * Clock prompts always pass 0 to setNext.
     */
    private void setClockContent(String bold, String normal) {
        clockPopView.setTitle(bold);
        clockPopView.setContent(normal);
        clockPopView.setNext(0);
    }

    private void showPrompt(String text, Spanned html, int next) {
        promptPopView.setTitle(text);
        promptPopView.setContent(html);
        promptPopView.setNext(next);
    }

    /**
     * hasMessage always shows the dot; otherwise a nonzero vip state shows it until it is marked
     * as shown, and vip state 0 hides it. Needs a created ball.
     */
    private void updateAssistVisibility() {
        if (hasMessage) {
            assistView.showDot();
        } else {
            if (SdkContext.getInstance().getUserInfo().getVipState() != 0) {
                if (!SdkContext.getInstance().getUserInfo().isPopDotShown()) {
                    assistView.showDot();
                } else {
                    assistView.hideDot();
                }
            } else {
                assistView.hideDot();
            }
        }
    }

    public BallPrefs getCountRecord() {
        return countRecord;
    }

    /**
     * Reuses an existing record and re-keys it to the uid, or creates one when no ball was ever
     * built.
     */
    public BallPrefs bindUid(String uid) {
        // Without a ball the user's counts get their own record
        if (countRecord == null) {
            countRecord = new BallPrefs(uid);
        }
        countRecord.setKeyPrefix(uid);
        return countRecord;
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP is added and the user centre is started for a result with request
     * code 0.
     */
    private void openUserCenter() {
        Intent intent = new Intent(mActivity, UserCenterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mActivity.startActivityForResult(intent, 0);
        Logger.info(intent.toString());
    }

    private void openNotice() {
        // Cancels the touch timeout before leaving the game; the link then arrives asynchronously
        // and opens the user centre with FRG_TYPE 2.
        mHandler.removeCallbacksAndMessages(null);

        requester.requestLink(ApiUrls.gameGetUrl, ApiUrls.complaintListAction,
                new AccountCenterNavigator.LinkCallback() {
                    @Override
                    public void onLinkReady(String url, String action) {
                        Intent intent = new Intent(mActivity, UserCenterActivity.class);
                        intent.putExtra("MSG_URL", url);
                        intent.putExtra("FRG_TYPE", 2);
                        mActivity.startActivity(intent);
                    }
                });
    }

    private void openCustomUrl() {
        // Opens the announcement's url with an ACTION_VIEW intent.
        if (pendingContent != null) {
            Intent customIntent = new Intent();
            customIntent.setAction(Intent.ACTION_VIEW);
            customIntent.setData(Uri.parse(pendingContent.getUrl()));
            mActivity.startActivity(customIntent);
        }
    }

    /**
     * Resets the ball and runs the click side of onboarding: the first call marks the click as
     * done and shows the clock prompt only if the drag was not done yet.
     */
    public void refreshAfterLogin() {
        if (assistView != null) {
            resetState();
            if (!countRecord.isClickBallDone()) {
                countRecord.setClickBallDone();
                if (!countRecord.isDragBallDone()) {
                    showClockPrompt(ResourceUtils.getString("m4399_ope_pop_clock_prompt"),
                            ResourceUtils.getString("m4399_ope_pop_clock_prompt_content"));
                }
            }
            updatePopPositions();
        }
    }

    public void refreshCustomPopup() {
        if (assistView != null) {
            resetState();
            showCustomPopup();
            updatePopPositions();
        }
    }

    /**
     * Does nothing before the ball exists, and the receiver is not kept for a later ball.
     */
    public void setPingReceiver(AssistView.PingListener receiver) {
        if (assistView != null) {
            assistView.setPingReceiver(receiver);
        }
    }
}
