package cn.m4399.operate.ui.widget.ball;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.User;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.activity.UserCenterTest;
import cn.m4399.recharge.utils.common.ResourceUtils;
import standin.InitHandlers;
import standin.ServerStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the ball's tests share: a game whose online config switches the ball on (logo style three,
 * docked right), a player who signs in on the game's play screen, the ball's windows, and touches
 * and time as a player gives them.
 */
class BallPlay {
    final ServerStandIn server;
    final FragmentActivity game;

    BallPlay(boolean ballOn, String pingAddress, String pingLimits) throws Exception {
        // A frame still pending from an earlier game comes now
        ShadowChoreographer.setPaused(false);
        idle(16);
        server = TestSdk.startServer();
        // The game's online config turns the ball on or off with 1 or 0.
        server.getInitHandlers().popwindowConfig.put("game_assist_enabled", ballOn ? 1 : 0).put("game_assist_items",
                new JSONArray().put(new JSONObject().put("name", "礼包").put("icon", "").put("scheme", "http://gift.example/")));
        server.getInitHandlers().operateConfig.put("game_ping_address", pingAddress).put("game_ping_threshold", pingLimits);
        FragmentActivity launcher = TestSdk.initSdk(null);
        OperateCenter.getInstance().setConfig(new OperateCenterConfig.Builder(launcher).setGameKey(TestSdk.GAME_KEY)
                .setPopLogoStyle(OperateCenterConfig.PopLogoStyle.POPLOGOSTYLE_THREE)
                .setPopWinPosition(OperateCenterConfig.PopWinPosition.POS_RIGHT).build());
        // The play screen is a separate activity from the launcher, and the ball's windows hang on
        // it.
        game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    BallPlay() throws Exception {
        // By default the ball is on, with no ping address and no ping limits.
        this(true, "", "");
    }

    /** The player signs in on the game's play screen, where the ball comes; the finished login page goes away. */
    User login(String name) throws Exception {
        User user = UserCenterTest.signIn(game, name);
        // Frames are paused only after the sign-in, so the login pages' animations run out at
        // once.
        pauseFrames();
        return user;
    }

    /** Frames follow the clock, as on a device, instead of an animation running out at once. */
    static void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /** The game asks for a login again while the session is kept. */
    void loginAgain() {
        OperateCenter.getInstance().login(game, (isOk, resultCode, user) -> { });
    }

    /** The ball window's second layout pass (a device makes one as the window settles): the ball knows its size. */
    AssistView settle() {
        idle(20);
        ball().requestLayout();
        idle(20);
        return ball();
    }

    AssistView start(String name) throws Exception {
        login(name);
        return settle();
    }

    AssistManager manager() {
        return SdkContext.getInstance().getFloatingBall();
    }

    AssistView ball() {
        return find(AssistView.class);
    }

    CloseAreaView closeArea() {
        return find(CloseAreaView.class);
    }

    List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews();
    }

    <T extends View> T find(Class<T> type) {
        // This returns the first window of the type, or null when none is open.
        return windows().stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    /** The open pop whose content holds the text, or null. */
    AssistPopView pop(String content) {
        return (AssistPopView) windows().stream().filter(view -> view instanceof AssistPopView
                && text(view, "pop_content").contains(content)).findFirst().orElse(null);
    }

    long pops() {
        return windows().stream().filter(view -> view instanceof AssistPopView).count();
    }

    static String text(View root, String id) {
        TextView view = (TextView) root.findViewById(ResourceUtils.getId(id));
        // Hidden text reads as "", so pop() matches only text a player can see.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    static String icon(AssistView ball) {
        ImageView logo = (ImageView) ball.findViewById(ResourceUtils.getId("pop_window_logo"));
        // The icon is named by the resource its drawable was created from.
        return ball.getResources().getResourceEntryName(shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    static WindowManager.LayoutParams place(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    /** Lets time pass frame by frame, so animations run and end as on a device. */
    void idle(long millis) {
        // Time passes in 16 ms steps with a shorter last one. For example, 40 ms idles 16, 16 and
        // 8; a multiple of 16 ends with a step of 0.
        for (long left = millis; left >= 0; left -= 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, left)));
        }
    }

    /** The finger on the screen at (x, y), given to the ball's window in its own coordinates. */
    static void touch(View ball, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // The event is given in screen coordinates and shifted by the window's position into the
        // window's own coordinates.
        event.offsetLocation(-place(ball).x, -place(ball).y);
        ball.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Down or up on the middle of the ball's logo. */
    static void onLogo(View ball, int action) {
        touch(ball, action, place(ball).x + 24, place(ball).y + 24);
    }

    /** A short touch, as a finger gives it. */
    void tap(View ball) {
        // The press lasts 80 ms, then another 80 ms passes so whatever follows the tap can run.
        press(ball, 80);
        idle(80);
    }

    /** Holds the ball long enough for a long press, then lets go. */
    void press(View ball, long millis) {
        onLogo(ball, MotionEvent.ACTION_DOWN);
        idle(millis);
        onLogo(ball, MotionEvent.ACTION_UP);
    }

    /** Drags the ball from its place through the points (x, y, x, y ...), without letting go. */
    static void drag(View ball, int... points) {
        // No ACTION_UP is sent; the caller lets go.
        onLogo(ball, MotionEvent.ACTION_DOWN);
        for (int i = 0; i < points.length; i += 2) {
            touch(ball, MotionEvent.ACTION_MOVE, points[i], points[i + 1]);
        }
    }

    /** Lets time pass until the condition holds (the answers come meanwhile), for at most 15 s. */
    void until(Callable<Boolean> condition) throws Exception {
        // The deadline uses the wall clock, because idle() moves only the looper's clock. The
        // short sleep lets the server's threads answer.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(16);
            Thread.sleep(5);
        }
    }

    /** Waits until the server got the click statistics event. */
    void awaitEvent(int event) throws Exception {
        // The event is matched as text against the request's "event" parameter.
        until(() -> server.getRequests(InitHandlers.STATISTICS).stream()
                .anyMatch(request -> String.valueOf(event).equals(request.param("event"))));
    }

    /** The user centre the game's screen started since the last look, or null. */
    Intent userCentre() {
        Intent found = null;
        // The whole queue is drained, so the next call sees only newer starts. The first user
        // centre found is kept.
        for (Intent intent; (intent = shadowOf(game).getNextStartedActivity()) != null; ) {
            if (found == null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(UserCenterActivity.class.getName())) {
                found = intent;
            }
        }
        return found;
    }

    /** The player logs out and the game ends. */
    void destroy() {
        // The player logs out before the SDK is destroyed, and the server stops last.
        OperateCenter.getInstance().logout();
        OperateCenter.getInstance().destroy();
        server.stop();
    }
}
