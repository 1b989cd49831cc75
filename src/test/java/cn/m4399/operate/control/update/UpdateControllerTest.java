package cn.m4399.operate.control.update;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.ui.widget.DialogErrorMsg;
import cn.m4399.operate.ui.widget.DialogLoading;
import cn.m4399.operate.ui.widget.DialogUpdate;
import cn.m4399.recharge.utils.common.ResourceUtils;
import standin.InitHandlers;
import standin.ServerStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update check, download and install through OperateCenter, and the automatic check's dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateControllerTest {

    private ServerStandIn server;
    private InitHandlers update;
    private FragmentActivity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = TestSdk.startServer();
        update = server.getInitHandlers();
        // Auto update is off by default so that init starts no check or dialogs of its own. Tests
        // that need it switch it on before init.
        update.operateConfig.put("switch_auto_update", 0);
    }

    @After
    public void stopServer() {
        // Reset between tests, so that no check or download state carries into the next one.
        UpdateController.getInstance().destroy();
        server.stop();
    }

    private void init() throws Exception {
        activity = TestSdk.initSdk(null);
    }

    // The stand-in holds a newer version than the game's
    private void publishNewVersion() {
        update.latestVersionCode = SdkContext.getInstance().getGameInfo().getVersionCode() + 1;
        update.latestVersion = "2.0";
    }

    private File upgradeFile(String suffix) {
        // Files live under <external files>/upgrade and are named after the package plus a suffix,
        // e.g. ".apk" or ".apk.patch".
        File dir = new File(activity.getExternalFilesDir(null), "upgrade");
        return new File(dir, SdkContext.getInstance().getGameInfo().getPackageName() + suffix);
    }

    // What the phone's package parser reads from the new apk: the announced version
    private void parsesAsNewVersion(File apk) {
        PackageInfo info = new PackageInfo();
        info.versionCode = update.latestVersionCode;
        // Registered by path before the file exists, so the version read after download is the
        // announced one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
    }

    private UpgradeInfo check() throws Exception {
        AtomicReference<UpgradeInfo> answer = new AtomicReference<>();
        OperateCenter.getInstance().doCheck(activity, answer::set);
        return TestSdk.await(answer);
    }

    private String download() throws Exception {
        // Only events after this count, and it waits for a final "success" or "fail <code> <msg>".
        // Progress is logged as "finished/total".
        int before = events.size();
        OperateCenter.getInstance().doDownload(activity, new OperateCenter.OnDownloadListener() {
            @Override
            public void onDownloadStart() {
                events.add("start");
            }

            @Override
            public void onDownloadSuccess() {
                events.add("success");
            }

            @Override
            public void onDownloadFail(int resultCode, String msg) {
                events.add("fail " + resultCode + " " + msg);
            }

            @Override
            public void onDownloadProgress(long finished, long total) {
                events.add(finished + "/" + total);
            }
        });
        TestSdk.idleUntil(() -> events.size() > before && events.get(events.size() - 1).matches("success|fail.*"));
        return events.get(events.size() - 1);
    }

    private static View button(Dialog dialog, String name) {
        return dialog.findViewById(ResourceUtils.getId(name));
    }

    private static String text(Dialog dialog, String name) {
        return ((TextView) button(dialog, name)).getText().toString();
    }

    @Test
    public void doCheckAnswersFromTheVersionSent() throws Exception {
        init();
        File old = upgradeFile(".apk");
        // An empty leftover apk; a no-update answer must delete it.
        old.getParentFile().mkdirs();
        new FileOutputStream(old).close();

        UpgradeInfo none = check();
        assertEquals(UpgradeInfo.APK_CHECK_NO_UPDATE, none.getResultCode());
        assertFalse(old.exists());

        publishNewVersion();
        update.latestCompel = true;
        update.latestInfo = "修复问题";
        UpgradeInfo info = check();
        assertEquals(UpgradeInfo.APK_CHECK_NEED_UPDATE, info.getResultCode());
        assertEquals("2.0", info.getVersionName());
        assertEquals(String.valueOf(update.latestVersionCode), info.getVersionCode());
        // The published apk is 65536 bytes: 65536 / 1024 / 1024 = 0.0625 MB, shown as 0.06.
        assertEquals("0.06", info.getNewApkSize());
        assertTrue(info.isCompel());
        assertEquals("修复问题", info.getUpgradeMsg());
        // The version code sent is the installed game's, not the published one.
        String sent = server.getRequests(InitHandlers.UPDATE_CHECK).get(1).param("versioncode");
        assertEquals(String.valueOf(SdkContext.getInstance().getGameInfo().getVersionCode()), sent);
    }

    @Test
    public void doCheckErrorsAndAutoUpdate() throws Exception {
        init();
        server.override(InitHandlers.UPDATE_CHECK, ServerStandIn.answer(601, "维护中"));
        UpgradeInfo message = check();
        // 601 maps to result code 2 with the server's message; 500 maps to 17 with a fixed
        // message; a body that is not JSON maps to APK_CHECK_ERROR.
        assertEquals(2, message.getResultCode());
        assertEquals("维护中", message.getResultMsg());

        server.override(InitHandlers.UPDATE_CHECK, ServerStandIn.answer(500, "error"));
        UpgradeInfo unknown = check();
        assertEquals(17, unknown.getResultCode());
        assertEquals("检查更新失败", unknown.getResultMsg());

        server.override(InitHandlers.UPDATE_CHECK, "not json");
        assertEquals(UpgradeInfo.APK_CHECK_ERROR, check().getResultCode());

        // Auto update adapted: a manual check is invalid and asks nothing
        server.override(InitHandlers.UPDATE_CHECK, null);
        update.operateConfig.put("switch_auto_update", 1);
        init();
        // Counting requests before and after shows the rejected manual check sends nothing.
        int asked = server.getRequests(InitHandlers.UPDATE_CHECK).size();
        assertEquals(UpgradeInfo.APK_CHECK_INVALID_CHECK, check().getResultCode());
        assertEquals(asked, server.getRequests(InitHandlers.UPDATE_CHECK).size());
    }

    @Test
    public void doDownloadReportsProgressAndCheckedFile() throws Exception {
        init();
        publishNewVersion();
        check();
        File apk = upgradeFile(".apk");
        parsesAsNewVersion(apk);

        assertEquals("success", download());
        assertEquals("start", events.get(0));
        // The last progress event reports the full size just before "success".
        assertEquals("65536/65536", events.get(events.size() - 2));
        assertEquals(65536, apk.length());
    }

    @Test
    public void doDownloadFailsOnWrongMd5AndFailedTransfer() throws Exception {
        init();
        publishNewVersion();
        check();
        File apk = upgradeFile(".apk");

        // The content differs from what the earlier check announced, so verification fails with 4
        // and the file is removed.
        byte[] other = new byte[1000];
        other[0] = 1;
        update.latestApk = other;
        assertEquals("fail 4 安装包校验失败，请重新下载", download());
        assertFalse(apk.exists());

        // A failed transfer reports 54 and leaves no file behind.
        update.latestVersionCode = 0;
        assertEquals("fail 54 下载失败", download());
        assertFalse(apk.exists());
    }

    @Test
    public void doInstallViewsTheApkMergedFromThePatch() throws Exception {
        init();
        publishNewVersion();
        // The server's base is the installed apk, so the check offers a patch. The patch file
        // stays next to the merged apk, and the merged apk equals the published one.
        update.baseApk = java.nio.file.Files.readAllBytes(new File(activity.getApplicationInfo().sourceDir).toPath());
        assertEquals(UpgradeInfo.UPGRADE_TYPE_PATCH, check().getUpgradeType());
        File apk = upgradeFile(".apk");
        parsesAsNewVersion(apk);
        assertEquals("success", download());
        assertTrue(upgradeFile(".apk.patch").exists());
        assertArrayEquals(update.latestApk, java.nio.file.Files.readAllBytes(apk.toPath()));

        // Installing views the merged apk by its path with the package-archive type.
        OperateCenter.getInstance().doInstall(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(apk.getPath(), intent.getData().getPath());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    public void doDownloadFailsWhenThePatchMergesIntoAnotherApk() throws Exception {
        init();
        publishNewVersion();
        // the server's base differs from the installed apk by one byte
        update.latestApk = java.nio.file.Files.readAllBytes(new File(activity.getApplicationInfo().sourceDir).toPath());
        // A base one byte off merges into another apk, which fails verification (4) and is
        // removed.
        update.baseApk = update.latestApk.clone();
        update.baseApk[0]++;
        check();
        parsesAsNewVersion(upgradeFile(".apk"));
        assertEquals("fail 4 安装包校验失败，请重新下载", download());
        assertFalse(upgradeFile(".apk").exists());
    }

    @Test
    public void autoCheckShowsUpdateThenDownloadsAndInstalls() throws Exception {
        update.operateConfig.put("switch_auto_update", 1);
        // Set before init because the automatic check runs during init. The version code only has
        // to exceed the installed one.
        update.latestVersionCode = 1000;
        update.latestVersion = "2.0";
        init();
        // Registered before the dialog so the download started from it passes the version check.
        parsesAsNewVersion(upgradeFile(".apk"));
        TestSdk.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogUpdate);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("发现新版本 2.0", text(dialog, "tv_dialog_title"));
        // An optional update shows the left button; a forced one hides it.
        assertEquals(View.VISIBLE, button(dialog, "btn_dialog_left").getVisibility());

        button(dialog, "btn_dialog_right").performClick();
        // The loading dialog appears as soon as the button is clicked and is replaced by the
        // install dialog when the download ends.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogLoading);
        Dialog loading = ShadowDialog.getLatestDialog();
        TestSdk.idleUntil(() -> ShadowDialog.getLatestDialog() != loading);
        assertFalse(loading.isShowing());
        Dialog install = ShadowDialog.getLatestDialog();
        assertEquals("立即安装", text(install, "btn_dialog_right"));

        button(install, "btn_dialog_right").performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(install.isShowing());
    }

    @Test
    public void autoCheckErrorRetriesAndUpdateIsForcedOrOptional() throws Exception {
        update.operateConfig.put("switch_auto_update", 1);
        server.override(InitHandlers.UPDATE_CHECK, ServerStandIn.answer(500, "error"));
        init();
        // A failed automatic check offers exit or a new check.
        TestSdk.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogErrorMsg);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("退出游戏", text(error, "btn_dialog_left"));
        assertEquals("重新检查", text(error, "btn_dialog_right"));

        server.override(InitHandlers.UPDATE_CHECK, null);
        update.latestVersionCode = 1000;
        update.latestCompel = true;
        button(error, "btn_dialog_right").performClick();
        TestSdk.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogUpdate);
        Dialog forced = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, button(forced, "btn_dialog_left").getVisibility());

        update.latestCompel = false;
        // Checks again directly, without reinitialising, to get the optional dialog.
        UpdateController.getInstance().checkUpdate();
        TestSdk.idleUntil(() -> ShadowDialog.getLatestDialog() != forced);
        Dialog optional = ShadowDialog.getLatestDialog();
        button(optional, "btn_dialog_left").performClick();
        assertFalse(optional.isShowing());

        // A forced update's download stays up on back; its cancel goes back to the update
        update.latestCompel = true;
        UpdateController.getInstance().checkUpdate();
        TestSdk.idleUntil(() -> ShadowDialog.getLatestDialog() != optional);
        button(ShadowDialog.getLatestDialog(), "btn_dialog_right").performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof DialogLoading);
        // Back is ignored while a forced update downloads. Its left button cancels and returns to
        // the update dialog.
        loading.onBackPressed();
        assertTrue(loading.isShowing());
        button(loading, "btn_dialog_left").performClick();
        assertFalse(loading.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogUpdate);
    }
}
