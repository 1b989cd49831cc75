package cn.m4399.operate.control.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.config.ApiUrls;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.ui.widget.DialogCommon;
import cn.m4399.operate.ui.widget.DialogErrorMsg;
import cn.m4399.operate.ui.widget.DialogLoading;
import cn.m4399.operate.ui.widget.DialogUpdate;
import cn.m4399.operate.user.CheckApkResult;
import cn.m4399.operate.user.GameInfo;
import cn.m4399.operate.user.GameUpgradeInfo;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.operate.util.ApkUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import io.sigpipe.jbsdiff.Patch;


/**
 * Checks the game for a new version (automatically after init when the game adapted auto
 * update, or on the game's request), downloads and installs it.
 */
public class UpdateController {
    // StatusMessages: download error
    private static final int DOWNLOAD_ERROR = 54;

    /**
     * Created lazily. init must run before any check or download, as those use mContext and
     * dirPath.
     */
    private static UpdateController instance;

    private Context mContext;
    private String dirPath;
    private GameUpgradeInfo upgradeInfo;
    private boolean destroyed = false;
    private RequestHandle downloadHandle;

    private UpdateController() {
    }

    public static UpdateController getInstance() {
        // Created under the class lock, so concurrent first calls share one instance.
        synchronized (UpdateController.class) {
            if (instance == null) {
                instance = new UpdateController();
            }
        }
        return instance;
    }

    public void init(Context context) {
        mContext = context;
        // The upgrade folder under the app's external files dir, handed to CheckApkResult for each
        // answer.
        dirPath = new File(context.getExternalFilesDir(null), "upgrade").getPath();
        // Re-init clears destroyed, so check answers and download callbacks are delivered again.
        destroyed = false;
    }

    /**
     * The automatic check: only when the game adapted auto update. A new version shows the update
     * dialog, a failed check the error dialog (retry checks again).
     */
    public void checkUpdate() {
        GameInfo gameInfo = SdkContext.getInstance().getGameInfo();
        if (!gameInfo.getAutoupdateEnabled()) {
            Logger.info("Auto update is not adapted");
            return;
        }

        requestCheck(new CheckListener() {
            @Override
            public void onChecked(CheckApkResult result) {
                switch (result.getResultCode()) {
                    case UpgradeInfo.APK_CHECK_NO_UPDATE:
                        Logger.info("No update");
                        break;
                    case UpgradeInfo.APK_CHECK_NEED_UPDATE:
                        showUpdate(result.getUpgradeInfo());
                        break;
                    // Any other code, a check error included, shows the error dialog.
                    default:
                        UpgradeInfo info = result.toUpgradeInfo();
                        new DialogErrorMsg(getActivityContext(), info.getResultCode(), info.getResultMsg()).show();
                        break;
                }
            }
        });
    }

    /**
     * The check the game asks for; the answer goes to the listener.
     */
    public void checkUpgrade(final OperateCenter.OnCheckFinishedListener l) {
        requestCheck(new CheckListener() {
            @Override
            public void onChecked(CheckApkResult result) {
                // The listener gets every answer, errors included, and no dialog is shown.
                l.onCheckResponse(result.toUpgradeInfo());
            }
        });
    }

    /**
     * All checks go through here. Failures become a check-error result, so the listener is always
     * answered unless destroyed.
     */
    private void requestCheck(final CheckListener listener) {
        SdkContext ctx = SdkContext.getInstance();
        GameInfo gameInfo = ctx.getGameInfo();
        RequestParams params = new RequestParams();
        params.put("device", ctx.getDeviceJson());
        params.put("gamekey", gameInfo.getGameKey());
        params.put("packag", gameInfo.getPackageName());
        params.put("versioncode", String.valueOf(gameInfo.getVersionCode()));
        params.put("channel", gameInfo.getChannel());

        new HttpClient().post(ApiUrls.updateCheckUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.info("Check update: %s", response);
                // A successful response with no JSON body counts as a check error.
                if (response == null) {
                    onChecked(checkError());
                } else {
                    onChecked(new CheckApkResult(dirPath, response));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                Logger.info("Check update failed: %d", statusCode);
                onChecked(checkError());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Logger.info("Check update failed: %d", statusCode);
                onChecked(checkError());
            }

            private void onChecked(CheckApkResult result) {
                // After destroy the answer is dropped and upgradeInfo stays cleared.
                if (destroyed) {
                    return;
                }
                // Every delivered answer, errors included, replaces the info that download and
                // install act on.
                upgradeInfo = result.getUpgradeInfo();
                listener.onChecked(result);
            }
        });
    }

    private CheckApkResult checkError() {
        return new CheckApkResult(UpgradeInfo.APK_CHECK_ERROR, "m4399_ope_update_result_check_error");
    }

    /**
     * The update dialog: "next time" closes it, "update now" downloads with the progress dialog,
     * "install now" (the apk is there) installs. A forced update hides "next time".
     */
    private void showUpdate(final GameUpgradeInfo info) {
        // Shown on the top activity when there is one, else on the init context.
        final DialogUpdate dialog = new DialogUpdate(getActivityContext());
        dialog.setLeftListener(new DialogCommon.LeftClickListener() {
            @Override
            public void onLeftClick() {
                dialog.dismiss();
            }
        });
        dialog.setRightListener(new DialogCommon.RightClickListener() {
            @Override
            public void onRightClick() {
                if (info.hasLocalApk()) {
                    // a forced update stays until the new version is installed
                    if (!info.isCompel()) {
                        dialog.dismiss();
                    }
                    install();
                } else {
                    // The update dialog closes while downloading; showDownloading brings it back
                    // when done.
                    dialog.dismiss();
                    showDownloading(info);
                }
            }
        });
        dialog.showUpdate(info);
        if (info.isCompel()) {
            dialog.showForceUpdate();
        } else {
            dialog.showOptionalUpdate();
        }
    }

    /**
     * The progress dialog of the download; when done the update dialog comes back with "install
     * now", a failure offers a retry, "cancel" stops the download.
     */
    private void showDownloading(final GameUpgradeInfo info) {
        final DialogLoading dialog = new DialogLoading(getActivityContext());
        dialog.setLeftListener(new DialogCommon.LeftClickListener() {
            @Override
            public void onLeftClick() {
                // The request is cancelled first. A forced update then reopens the update dialog
                // so it cannot be left; an optional one just closes.
                cancelDownload();
                dialog.close();
                if (info.isCompel()) {
                    showUpdate(info);
                }
            }
        });
        dialog.showDownloading(info);
        dialog.initProgress();
        dialog.show();

        download(new OperateCenter.OnDownloadListener() {
            @Override
            public void onDownloadStart() {
            }

            @Override
            public void onDownloadProgress(long finished, long total) {
                dialog.setDownloadedBytes(finished);
                // With a total of 0 or less the preparing state is never shown.
                if (total > 0 && finished >= total) {
                    // the file is checked (and a patch merged) before it can be installed
                    dialog.showPreparing();
                    dialog.setConfirmEnabled(false);
                }
            }

            @Override
            public void onDownloadSuccess() {
                // The update dialog comes back with the apk present, so its button now installs.
                dialog.close();
                showUpdate(info);
            }

            @Override
            public void onDownloadFail(int resultCode, String msg) {
                ToastUtil.show(mContext, msg);
                // Retry closes this dialog and opens a new one, which starts a new download.
                dialog.showRetry(new DialogLoading.RetryListener() {
                    @Override
                    public void onRetry() {
                        dialog.close();
                        showDownloading(info);
                    }
                });
            }
        });
    }

    private Context getActivityContext() {
        Context activity = SdkContext.getInstance().getTopActivity();
        return activity != null ? activity : mContext;
    }

    /**
     * Downloads the new version (or its patch) found by the last check to GameUpgradeInfo's apk
     * path and checks its md5; a patch is then merged into the apk, whose md5 is checked too. An
     * apk already there succeeds at once.
     */
    public void download(final OperateCenter.OnDownloadListener l) {
        // Read once, so a check answering mid-download does not change the info this download
        // checks against.
        final GameUpgradeInfo info = upgradeInfo;
        if (info == null) {
            Logger.w("No update checked, nothing to download");
            l.onDownloadFail(DOWNLOAD_ERROR, OperateCenter.getResultMsg(DOWNLOAD_ERROR));
            return;
        }
        if (info.hasLocalApk()) {
            l.onDownloadSuccess();
            return;
        }
        File dir = new File(info.getDirPath());
        // An existing directory is used as is; only a failed mkdirs is a storage error.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            l.onDownloadFail(UpgradeInfo.APK_CHECK_STORAGE_ERROR,
                    ResourceUtils.getString("m4399_ope_check_storage_error"));
            return;
        }

        final boolean patch = info.isPatchUpgrade();
        // For a patch, the downloaded file is checked against the patch md5, and the merged apk
        // against the full md5.
        final String md5 = patch ? info.getPatchMd5() : info.getMd5();
        String url = patch ? info.getPatchUrl() : info.getDownloadUrl();
        // Only one download runs at a time; an earlier one is cancelled before the new one starts.
        cancelDownload();
        l.onDownloadStart();
        // The download is written to getApkPath(). The apk that is merged and installed is that
        // path with ".patch" removed.
        downloadHandle = new HttpClient().get(url, new FileAsyncHttpResponseHandler(new File(info.getApkPath())) {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // Progress after destroy is dropped.
                if (!destroyed) {
                    l.onDownloadProgress(bytesWritten, totalSize);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                if (destroyed) {
                    return;
                }
                String fileMd5 = ApkUtils.getFileMd5(file);
                Logger.info("Downloaded %s, md5 %s, expected %s", file, fileMd5, md5);
                // Compared with equals, so the case must match what getFileMd5 returns.
                if (!md5.equals(fileMd5)) {
                    file.delete();
                    l.onDownloadFail(UpgradeInfo.APK_CHECK_APK_MD5,
                            ResourceUtils.getString("m4399_ope_check_md5_error"));
                    return;
                }
                // E.g. "x.apk.patch" becomes "x.apk"; a path without ".patch" is unchanged.
                String apkPath = file.getPath().replace(".patch", "");
                // The installed apk is the old side of the patch.
                String oldApkPath = mContext.getApplicationInfo().sourceDir;
                // A failed merge has already deleted the partial apk; the downloaded patch file is
                // kept.
                if (patch && !mergePatch(oldApkPath, file, apkPath)) {
                    l.onDownloadFail(UpgradeInfo.APK_CHECK_STORAGE_ERROR,
                            ResourceUtils.getString("m4399_ope_check_storage_error"));
                    return;
                }
                // the merged apk must have the announced md5, else it is deleted
                if (patch && !info.getMd5().equals(ApkUtils.getFileMd5(new File(apkPath)))) {
                    new File(apkPath).delete();
                    l.onDownloadFail(UpgradeInfo.APK_CHECK_APK_MD5,
                            ResourceUtils.getString("m4399_ope_check_md5_error"));
                    return;
                }
                // the apk must be the announced version, else it is deleted
                info.checkLocalApk();
                if (info.hasLocalApk()) {
                    l.onDownloadSuccess();
                } else {
                    l.onDownloadFail(UpgradeInfo.APK_CHECK_UNKNOWN_ERROR,
                            ResourceUtils.getString("m4399_ope_install_abnormal_apk"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                Logger.info("Download failed: %d, %s", statusCode, throwable);
                // The partial file is removed even after destroy; only the callback is skipped.
                deleteTargetFile();
                if (!destroyed) {
                    l.onDownloadFail(DOWNLOAD_ERROR, OperateCenter.getResultMsg(DOWNLOAD_ERROR));
                }
            }
        });
    }

    /**
     * Merges the installed apk and a downloaded bsdiff patch into the new apk.
     */
    private static boolean mergePatch(String oldApkPath, File patch, String newApkPath) {
        // The whole old apk and the whole patch are read into memory before the merge.
        OutputStream out = null;
        try {
            out = new FileOutputStream(newApkPath);
            Patch.patch(readFile(new File(oldApkPath)), readFile(patch), out);
            return true;
        } catch (Exception e) {
            Logger.e("Merge patch failed: %s", e);
            new File(newApkPath).delete();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static byte[] readFile(File file) throws IOException {
        // Sized by the file length; readFully throws if fewer bytes can be read.
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        return bytes;
    }

    private void cancelDownload() {
        if (downloadHandle != null) {
            // The handle is dropped, so a second cancel does nothing.
            downloadHandle.cancel(true);
            downloadHandle = null;
        }
    }

    /**
     * Opens the system installer with the downloaded apk (a patch has been merged into the apk
     * beside it).
     */
    public void install() {
        if (upgradeInfo == null) {
            Logger.w("No update checked, nothing to install");
            return;
        }
        Context context = getActivityContext();
        // The path without ".patch", which is the merged apk for a patch update.
        File apk = new File(upgradeInfo.getApkPath().replace(".patch", ""));
        if (!apk.isFile()) {
            ToastUtil.show(context, ResourceUtils.getString("m4399_ope_install_abnormal_apk"));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // Needed because the context can be the init context rather than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Stops: answers of running checks are dropped, a running download is cancelled.
     */
    public void destroy() {
        // Set first, so callbacks of the cancelled download and running checks are dropped.
        destroyed = true;
        cancelDownload();
        // Until a new check, install does nothing and download fails with DOWNLOAD_ERROR.
        upgradeInfo = null;
    }

    private interface CheckListener {
        void onChecked(CheckApkResult result);
    }
}
