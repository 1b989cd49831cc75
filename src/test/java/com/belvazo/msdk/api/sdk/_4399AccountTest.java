package com.belvazo.msdk.api.sdk;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.control.accountcenter.AccountCenterNavigator;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.activity.UserCenterTest;
import cn.m4399.recharge.utils.common.ResourceUtils;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's account calls through the adapter: login, change account, the user centre's logout,
 * the exit dialog and the role's server, with the answers the host hears.
 */
@RunWith(RobolectricTestRunner.class)
public class _4399AccountTest extends AdapterHostCase {

    private String loginAs(String name) throws Exception {
        // Cleared first, so await returns this login's answer and not an earlier one.
        answer.set(null);
        platform.login(game, listener(answer));
        TestSdk.signIn(TestSdk.openLoginPage(game), name);
        return TestSdk.await(answer);
    }

    @Test
    public void loginReachesTheHost() throws Exception {
        assertEquals(server.login.account("player1").getString("uid") + " player1", loginAs("player1"));
        OperateCenter.getInstance().logout();
        assertEquals("203 登陆失败", loginAs("nobody"));

        answer.set(null);
        platform.login(game, listener(answer));
        LoginActivity page = TestSdk.openLoginPage(game);
        // The login page's right nav button cancels, which the host hears as 205.
        page.findViewById(ResourceUtils.getId("nav_right_btn")).performClick();
        assertEquals("205 用户取消登陆", TestSdk.await(answer));
    }

    @Test
    public void changeAccount() throws Exception {
        loginAs("player1");
        for (String name : new String[]{"player2", "nobody"}) {
            answer.set(null);
            platform.changeAccount(game, listener(answer));
            TestSdk.signIn(TestSdk.openLoginPage(game), name);
            // Every round is awaited. Only player2's answer is checked inside the loop, and the
            // failed switch to "nobody" is checked after it.
            TestSdk.await(answer);
            if (name.equals("player2")) {
                assertEquals(server.login.account("player2").getString("uid") + " player2", answer.get());
            }
        }
        assertEquals("203 切换账号失败", answer.get());
    }

    @Test
    public void logoutFromUserCentreGoesBackToGame() throws Exception {
        loginAs("player1");
        AtomicReference<String> back = new AtomicReference<>();
        platform.setBack2GameListener(listener(back));
        // The game's own logout is not told back
        OperateCenter.getInstance().logout();
        loginAs("player1");
        // The game's own logout reaches no back-to-game listener.
        assertEquals(null, back.get());

        FragmentActivity centre = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The user centre's logout runs from a separate activity. Its right dialog button
        // confirms, which finishes that activity and tells the host.
        new AccountCenterNavigator(centre).showLogoutDialog();
        ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getId("btn_dialog_right")).performClick();

        assertEquals("success", back.get());
        assertTrue(centre.isFinishing());
        assertFalse(OperateCenter.getInstance().isLogin());
    }

    @Test
    public void switchFromUserCentreReachesTheHost() throws Exception {
        loginAs("player1");
        AtomicReference<String> switched = new AtomicReference<>();
        platform.setSwitchAccountListener(listener(switched));
        Intent centre = new Intent(game, UserCenterActivity.class).putExtra("FRG_TYPE", 0);
        UserCenterTest.switchThroughTheGameBox(server, Robolectric.buildActivity(UserCenterActivity.class, centre).setup().get(), "player2");
        assertEquals(server.login.account("player2").getString("uid") + " player2", TestSdk.await(switched));

        // A switch that ends without a user is told as failed
        switched.set(null);
        // A switch that ends with false and no user, sent straight to the global listener.
        OperateCenter.getInstance().getOnInitGloabListener().onSwitchUserAccountFinished(false, null);
        assertEquals("203 切换账号失败", switched.get());
    }

    @Test
    public void exitDialog() throws Exception {
        // null stands for logout, whose dialog is then cancelled. Cancelling and the game-circle
        // button both answer "203 取消退出"; only the quit button answers success.
        for (String button : new String[]{"btn_dialog_go_gamecircle", null, "btn_dialog_quit_game"}) {
            answer.set(null);
            if (button == null) {
                platform.logout(game, listener(answer));
                ShadowDialog.getLatestDialog().cancel();
            } else {
                platform.showExitDailog(game, listener(answer));
                ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getId(button)).performClick();
            }
            // The looper has to run so the answer posted by the dialog reaches the listener.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(button == null || button.contains("circle") ? "203 取消退出" : "success", answer.get());
        }
    }

    @Test
    public void roleServerGoesIntoDeviceJson() throws Exception {
        loginAs("player1");
        HashMap<String, String> role = new HashMap<>();
        role.put("serverId", "12");
        platform.submitRoleInfo(role);

        // The role's serverId ends up in the device JSON as SERVER_SERIAL.
        assertTrue(SdkContext.getInstance().getDeviceJson().contains("\"SERVER_SERIAL\":\"12\""));
    }
}
