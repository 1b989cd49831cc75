package cn.m4399.operate.config;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.common.permission.AuthActivity;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.TestSdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A permission the init asks for is refused: the SDK quits the game.
 */
@RunWith(RobolectricTestRunner.class)
public class QuitGameTest {

    /**
     * The config is set without init, so each test starts init itself.
     */
    private static FragmentActivity game() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        OperateCenter.getInstance().setConfig(new OperateCenterConfig.Builder(activity).setGameKey(TestSdk.GAME_KEY).build());
        return activity;
    }

    // The request the SDK started from the game's activity, opened as the system would
    private static AuthActivity openAuth(Activity game) {
        // This takes the intent off the queue, so a second call would see the next one.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
    }

    @Test
    public void phoneStateRefusedOnRationaleFinishesGame() {
        // With a rationale to show, the SDK explains the permission in a dialog before asking.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        FragmentActivity game = game();
        // No listener is passed: a refused permission ends the game before init answers.
        OperateCenter.getInstance().init(game, null);

        AuthActivity auth = openAuth(game);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("游戏需要读取手机状态来识别设备，请允许该权限", shadowOf(rationale).getMessage().toString());
        // The negative button refuses the permission.
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The finish and the kill are posted, so they run only on idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(auth.isFinishing());
        assertTrue(game.isFinishing());
        // ShadowProcess records the kill without ending the JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void storageRefusedWithoutActivityAsksToQuit() {
        // Phone state is granted, so storage is the only permission asked for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // A fresh context: no game activity is known
        SdkContext.instance = null;
        FragmentActivity game = game();
        // Setup must stop on refusal, so any result it gives fails the test.
        SdkContext.getInstance().setup(game, result -> fail("setup went on: " + result));

        AuthActivity auth = openAuth(game);
        ShadowActivity.PermissionsRequest request = shadowOf(auth).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        auth.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        // With no game activity known, the SDK only asks the player to quit. It neither finishes
        // the game nor kills the process.
        assertEquals("未获得必要的权限，请手动退出游戏", ShadowToast.getTextOfLatestToast());
        assertFalse(game.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }
}
