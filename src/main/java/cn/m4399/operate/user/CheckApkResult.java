/*
 * Turns the server's upgrade-check reply into a result code and message, plus a GameUpgradeInfo
 * built over the download directory when an update exists. The JSON "code" string picks the
 * branch. The clear code deletes leftover upgrade files. The upgrade code parses "result". Code
 * 601 keeps the server message with result code 2. Any other code becomes 17 with a local error
 * string. toUpgradeInfo then flattens this into the public UpgradeInfo.
 */
package cn.m4399.operate.user;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * 总体来讲，检测升级流程分为：<br/>
 *  {@link GameUpgradeInfo#computeUpgradeType()} 决定升级方式（全量升级、增量升级） <br/>
 *  {@link GameUpgradeInfo#buildAvailApkPath(String)} 确定有效的 apk（或 patch）本地路径 <br/>
 *  {@link GameUpgradeInfo#isLocalApkValid(String)} 校验本地 apk <br/>
 *  {@link GameUpgradeInfo#checkPatchFiles(String)} 校验本地 patch <br/>
 *  删除之前过时的升级文件 <br/>
 * 
 */
public class CheckApkResult {

    /**
     * Codes are compared as strings; optString turns a numeric JSON code such as 200 into "200",
     * so both forms match.
     */
    private final String clearCode = "10501";
    private final String upgradeCode = "200";
    private final String messageCode = "601";

    private int resultCode = -1;
    private String message = "";

    private GameUpgradeInfo upgradeInfo = null;

    public CheckApkResult() {}

    public CheckApkResult(int resultCode, String message) {
        this.resultCode = resultCode;
        // Unlike the JSON constructor, this message is passed through ResourceUtils.getString, the
        // same lookup the error branch uses with a string key.
        this.message = ResourceUtils.getString(message);
    }

    public CheckApkResult(String dirPath, JSONObject json) {
        String code = json.optString("code");
        String message = json.optString("message");
        JSONObject result = json.optJSONObject("result");
        if (clearCode.equals(code)) {
            this.resultCode = UpgradeInfo.APK_CHECK_NO_UPDATE;
            this.message = message;

            // delete old upgrade files (apk, patch, meta)
            clearOldFiles(dirPath);
        } else if (upgradeCode.equals(code)) {
            this.resultCode = UpgradeInfo.APK_CHECK_NEED_UPDATE;
            this.message = message;
            this.upgradeInfo = new GameUpgradeInfo(dirPath, result);
        } else if (messageCode.equals(code)) {
            this.resultCode = 2;
            this.message = message;
        } else {
            this.resultCode = 17;
            this.message = ResourceUtils.getString("m4399_ope_update_result_check_error");
        }
    }

    private void clearOldFiles(String dirPath) {
        File dir = new File(dirPath);
        // listFiles returns null when the directory is absent or is not a directory, and nothing
        // is deleted then.
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            File file = list[i];
            if (!file.isFile()) {
                continue;
            }

            String fileName = file.getPath();
            // Matching is by path suffix, so "meta" also catches ".upgrade_meta" and any other
            // file name ending in meta; subdirectories are skipped above.
            if (fileName.endsWith(".patch")
                    || fileName.endsWith(".apk")
                    || fileName.endsWith("meta")) {
                file.delete();
            }
        }
    }

    public int getResultCode() {
        return resultCode;
    }

    public GameUpgradeInfo getUpgradeInfo() {
        return upgradeInfo;
    }

    public UpgradeInfo toUpgradeInfo() {
        // Without parsed upgrade data, only the code and message are carried over.
        if (this.upgradeInfo == null) {
            return new UpgradeInfo(this.resultCode, this.message);
        }

        // patch upgrade uses the patch size
        String patchSize = upgradeInfo.isPatchUpgrade() ? upgradeInfo.getPatchSize() : upgradeInfo
                .getSize();
        boolean forceUpdate = upgradeInfo.isCompel();
        boolean haveLocalApk = upgradeInfo.hasLocalApk();
        // The size is passed twice: the first size slot holds patchSize, which is the patch size
        // for a patch upgrade and the full size otherwise, and the second always holds the full
        // APK size.
        return new UpgradeInfo(this.resultCode, this.message,
                upgradeInfo.getUpgradeType(), upgradeInfo.getVersion(),
                String.valueOf(upgradeInfo.getVersionCode()),
                upgradeInfo.getUpdateInfo(), upgradeInfo.getPublishDate(),
                patchSize, upgradeInfo.getSize(), forceUpdate, haveLocalApk);
    }

    @Override
    public String toString() {
        return "CheckApkResult: [ " + resultCode + ", " + message + ", " + upgradeInfo + "]";
    }
}
