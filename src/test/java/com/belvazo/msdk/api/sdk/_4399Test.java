package com.belvazo.msdk.api.sdk;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.SQResultListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.recharge.RechargeSdk;
import standin.InitHandlers;
import standin.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host drives the SDK through the adapter: init, and onDestroy.
 */
@RunWith(RobolectricTestRunner.class)
public class _4399Test {

    /**
     * A fresh server for each test, stopped after it, so request lists never carry over between
     * tests.
     */
    private ServerStandIn server;

    @Before
    public void startServer() throws Exception {
        server = TestSdk.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // A landscape game with its own key, inited as the host does
    private static _4399 initPlatform(FragmentActivity game) throws Exception {
        // The permissions are granted before init, as the host's user would grant them.
        TestSdk.grantPermissions();
        final AtomicReference<Bundle> success = new AtomicReference<>();
        // landScape 1 here is the landscape game. The config below shows it as orientation 0.
        _4399 platform = new _4399(game, new InitBean("1001", "40028", "测试游戏", 1, 0), new SQResultListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                success.set(bundle);
            }

            @Override
            public void onFailture(int code, String msg) {
            }
        });
        platform.init(game);
        TestSdk.await(success);
        return platform;
    }

    private static FragmentActivity game() {
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void initThroughPlatform() throws Exception {
        initPlatform(game());

        OperateCenterConfig config = OperateCenter.getInstance().getConfig();
        assertEquals(0, config.getOrientation());
        assertEquals("40028", config.getGameKey());
        // The game key must reach the server in the device info of the first game-conf request.
        assertEquals("40028", server.getRequests(InitHandlers.GAME_CONF).get(0).device().optString("GAME_KEY"));
        assertTrue(RechargeSdk.getInstance().isExcessSupported());
    }

    @Test
    public void onDestroyStopsSdkOnce() throws Exception {
        // Auto update is off, so the only update-check request is the one doCheck makes below.
        server.getInitHandlers().operateConfig.put("switch_auto_update", 0);
        FragmentActivity game = game();
        _4399 platform = initPlatform(game);

        // The answer of a check under way is dropped
        AtomicReference<UpgradeInfo> dropped = new AtomicReference<>();
        OperateCenter.getInstance().doCheck(game, dropped::set);
        // Destroyed while that check is still under way.
        platform.onDestroy();
        // Waits for the request to arrive, gives the answer time to come back, then runs the main
        // looper. A delivered answer would have landed by now, so null shows it was dropped.
        TestSdk.idleUntil(() -> !server.getRequests(InitHandlers.UPDATE_CHECK).isEmpty());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dropped.get());

        // The game starts the SDK again: a second onDestroy leaves it running
        FragmentActivity again = TestSdk.initSdk(null);
        // A second onDestroy on the same adapter must not stop the SDK started since. The check
        // must still answer.
        platform.onDestroy();
        AtomicReference<UpgradeInfo> answered = new AtomicReference<>();
        OperateCenter.getInstance().doCheck(again, answered::set);
        assertEquals(UpgradeInfo.APK_CHECK_NO_UPDATE, TestSdk.await(answered).getResultCode());
    }
}
