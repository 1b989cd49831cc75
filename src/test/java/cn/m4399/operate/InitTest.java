package cn.m4399.operate;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.config.ApiUrls;
import cn.m4399.operate.config.LocalStore;
import cn.m4399.operate.config.SdkContext;
import standin.InitHandlers;
import standin.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Init through OperateCenter against the server stand-in, its failure, and what the game calls around it.
 */
@RunWith(RobolectricTestRunner.class)
public class InitTest {

    /**
     * Each test gets its own server on a fresh port.
     */
    private ServerStandIn server;

    @Before
    public void startServer() throws Exception {
        // This sets the base URL property before any init, so the SDK's requests reach this
        // server.
        server = TestSdk.startServer();
    }

    @After
    public void stopServer() {
        // Stopping the server after each test keeps one test's handlers and request log out of the
        // next test.
        server.stop();
    }

    /**
     * The answer is kept as a Boolean so null means the listener was never called, apart from a
     * false answer.
     */
    private static OperateCenter.OnInitGloabListener listener(final AtomicReference<Boolean> isOk) {
        return new OperateCenter.OnInitGloabListener() {
            @Override
            public void onInitFinished(boolean isOK, User user) {
                isOk.set(isOK);
            }

            @Override
            public void onUserAccountLogout(boolean isOn, int code) {
            }

            @Override
            public void onSwitchUserAccountFinished(boolean isOk, User current) {
            }
        };
    }

    @Test
    public void newInstallInitsWithoutUser() throws Exception {
        AtomicReference<Boolean> isOk = new AtomicReference<>();
        TestSdk.initSdk(listener(isOk));

        // A new install has no user, so init reports false even though it completed.
        assertFalse(isOk.get());
        // The first config request carries the game key in its device JSON.
        assertEquals(TestSdk.GAME_KEY, server.getRequests(InitHandlers.GAME_CONF).get(0).device().optString("GAME_KEY"));
        // The game name is the one the server builds from the game key.
        assertEquals("游戏" + TestSdk.GAME_KEY, SdkContext.getInstance().getGameInfo().getGameName());
        // The stand-in's config has auto update on: the automatic check follows the config
        TestSdk.idleUntil(() -> !server.getRequests(InitHandlers.UPDATE_CHECK).isEmpty());
        // The temp-account library answered with this device's guest account
        TestSdk.idleUntil(() -> !new LocalStore().getSuid().isEmpty());
    }

    @Test
    public void configFailureLeavesSdkNotInited() throws Exception {
        // A 500 on the config request must leave the SDK uninitialised.
        server.override(InitHandlers.GAME_CONF, ServerStandIn.answer(500, "error"));
        AtomicReference<Boolean> isOk = new AtomicReference<>();
        assertLoginNotInited(TestSdk.initSdk(listener(isOk)));
        assertFalse(isOk.get());

        // With the server stopped, a failed connection must take the same path as the HTTP error.
        server.stop();
        // This clears the first answer, so a stale false cannot satisfy the second check.
        isOk.set(null);
        assertLoginNotInited(TestSdk.initSdk(listener(isOk)));
        assertFalse(isOk.get());
    }

    private static void assertLoginNotInited(FragmentActivity activity) {
        AtomicReference<Integer> code = new AtomicReference<>();
        OperateCenter.getInstance().login(activity, (isOk, resultCode, user) -> code.set(resultCode));
        // 21 is the code login gives when the SDK is not initialised.
        assertEquals(Integer.valueOf(21), code.get());
    }

    @Test
    public void resultMessages() throws Exception {
        TestSdk.initSdk(null);
        assertEquals("SDK尚未初始化", OperateCenter.getResultMsg(21));
        // An unknown code gets the fallback message, not null.
        assertEquals("未知情况", OperateCenter.getResultMsg(12345));
    }

    @Test
    public void testServerSwitchesUrlSet() throws Exception {
        // Auto update is off, so the only update checks are the manual ones made by check().
        server.getInitHandlers().operateConfig.put("switch_auto_update", 0);
        FragmentActivity activity = TestSdk.initSdk(null);
        OperateCenter center = OperateCenter.getInstance();

        center.setTestServer(true);
        // setTestServer switches ApiUrls.debugMode, and the next check request's test flag follows
        // it.
        assertTrue(ApiUrls.debugMode);
        assertTrue(check(activity).test);

        center.setTestServer(false);
        assertFalse(ApiUrls.debugMode);
        assertFalse(check(activity).test);
    }

    // A manual update check; returns the request the stand-in received
    private ServerStandIn.Request check(FragmentActivity activity) throws Exception {
        AtomicReference<UpgradeInfo> info = new AtomicReference<>();
        OperateCenter.getInstance().doCheck(activity, info::set);
        assertEquals(UpgradeInfo.APK_CHECK_NO_UPDATE, TestSdk.await(info).getResultCode());
        List<ServerStandIn.Request> requests = server.getRequests(InitHandlers.UPDATE_CHECK);
        // The last recorded request is the one this check just made.
        return requests.get(requests.size() - 1);
    }

    @Test
    public void destroyStopsCollectorAndUpdate() throws Exception {
        // The collector is on and auto update is off, so any update check comes from doCheck
        // below.
        server.getInitHandlers().operateConfig.put("collect_switch", 1).put("switch_auto_update", 0);
        // a second init's collector ends the first one's
        TestSdk.initSdk(null);
        FragmentActivity activity = TestSdk.initSdk(null);
        OperateCenter center = OperateCenter.getInstance();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // This advances the main looper's clock so the collector's scheduled play-time report
        // comes due.
        looper.idleFor(Duration.ofMinutes(5));
        // the play-time report is accepted and kept
        TestSdk.idleUntil(() -> server.getInitHandlers().playTimes.size() == 1);

        // A check is under way when the game is destroyed (twice: the second does nothing)
        AtomicReference<UpgradeInfo> info = new AtomicReference<>();
        center.doCheck(activity, info::set);
        // Destroy runs while the check's reply is still outstanding.
        center.destroy();
        center.destroy();

        TestSdk.idleUntil(() -> !server.getRequests(InitHandlers.UPDATE_CHECK).isEmpty());
        // Ten more minutes of looper time would bring another report if a collector were still
        // running.
        looper.idleFor(Duration.ofMinutes(10));
        // The sleep lets the check's reply arrive on its network thread, so the following idle
        // would deliver it.
        Thread.sleep(500);
        looper.idle();
        // After destroy, the check's answer never reaches the game.
        assertNull(info.get());
        // Only one report was sent: the second init ended the first collector, and destroy ended
        // the second.
        assertEquals(1, server.getRequests(InitHandlers.COLLECT).size());
    }
}
