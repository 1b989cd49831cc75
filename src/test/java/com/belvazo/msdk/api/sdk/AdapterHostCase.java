package com.belvazo.msdk.api.sdk;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.TestSdk;

import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.SQResultListener;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicReference;

import standin.ServerStandIn;

import static org.junit.Assert.assertEquals;

/**
 * What the adapter tests share: the server stand-in, a game activity and the adapter inited on it as a host does.
 */
public abstract class AdapterHostCase {
    protected ServerStandIn server;
    protected FragmentActivity game;
    protected _4399 platform;
    /**
     * Tests set this to null before each call, so await waits for that call's own answer.
     */
    protected final AtomicReference<String> answer = new AtomicReference<>();

    /** A host listener writing "success" (or the signed-in uid and account name) or "code msg". */
    protected SQResultListener listener(final AtomicReference<String> to) {
        return new SQResultListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                to.set(bundle.isEmpty() ? "success" : bundle.getString("uid") + " " + server.login.nameOfState(bundle.getString("token")));
            }

            @Override
            public void onFailture(int code, String msg) {
                to.set(code + " " + msg);
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        server = TestSdk.startServer();
        // Permissions are granted before init.
        TestSdk.grantPermissions();
        game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AtomicReference<String> inited = new AtomicReference<>();
        platform = new _4399(game, new InitBean("1", TestSdk.GAME_KEY, "游戏", 0, 0), listener(inited));
        platform.init(game);
        // Each test starts only after the host has heard init succeed.
        assertEquals("success", TestSdk.await(inited));
    }

    @After
    public void tearDown() {
        // The adapter is destroyed before the server stops.
        platform.onDestroy();
        server.stop();
    }
}
