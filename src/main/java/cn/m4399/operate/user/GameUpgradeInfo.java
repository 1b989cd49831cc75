/*
 * Parses the upgrade section of the server reply and, in its constructor, picks full APK or patch
 * upgrade, fixes the local file path inside dirPath, and decides whether a usable downloaded APK
 * already exists. A local APK counts only when its archive version code and MD5 both match the
 * server's. Otherwise the stale files and ".upgrade_meta" are deleted, unless the MD5 that
 * ApkUtils reports for that meta file equals the expected package or patch MD5. The steps run in a
 * fixed order: the path depends on the type, and the checks depend on the path. checkLocalApk is a
 * separate public re-check that compares version code only.
 */
package cn.m4399.operate.user;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.util.ApkUtils;
import cn.m4399.recharge.utils.common.Convert;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.TimeUtils;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

/**
 * 升级信息 Bean
 * 
 */
public class GameUpgradeInfo implements Serializable {

    private String gameId;
    // 升级类型，1 为增量升级
    private int upgradeType;

    // 升级 apk 信息
    private String packageName;
    private int versionCode;
    private String version;
    private String publishDate;
    // 是否是强制升级，0：否，1：是
    private int compelFlag;
    private String updateInfo;

    // size text
    private String size;
    // size in bytes
    private long sizeBytes;
    private String downloadUrl;
    private String md5;

    // patch size
    private String patchSize;
    // patch apk url
    private String patchUrl;
    // patch apk md5
    private String patchMd5;
    
    // 升级文件存放的目录
    private String dirPath;
    // 是否有升级的本地文件
    private boolean haveLocalApk;
    // 本地可用的 apk（或 patch）路径
    private String apkPath;

    public int getUpgradeType() {
        return upgradeType;
    }

    public boolean isPatchUpgrade() {
        return upgradeType == UpgradeInfo.UPGRADE_TYPE_PATCH;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    // 检查本地是否已有对应版本的 apk，版本不符则删除
    public void checkLocalApk() {

        // Removing ".patch" points at the full APK beside the patch, e.g. com.a.b.apk.patch
        // becomes com.a.b.apk.
        File file = new File(apkPath.replace(".patch", ""));
        if (file != null && file.exists()) {

            PackageManager pm = OperateCenter.getInstance().getConfig().getAppContext()
                    .getPackageManager();
            PackageInfo pi = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);

            // Only the version code is compared here, and a mismatch deletes the file;
            // haveLocalApk is never reset to false by this method.
            if (pi != null && (pi.versionCode == this.versionCode)) {
                haveLocalApk = true;
            } else {
                // 本地安装包版本与升级版本不符，删除升级文件
                file.delete();
            }
        }
    }

    public boolean hasLocalApk() {
        return haveLocalApk;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public final String getMd5() {
        return md5;
    }

    public final String getPatchMd5() {
        return patchMd5;
    }

    public final String getDownloadUrl() {
        return downloadUrl;
    }

    public final String getPatchUrl() {
        return patchUrl;
    }

    public final String getApkPath() {
        return apkPath;
    }

    public String getDirPath() {
        return dirPath;
    }

    public final String getVersion() {
        return version;
    }

    public final String getPublishDate() {
        return publishDate;
    }

    public boolean isCompel() {
        return compelFlag == 1;
    }

    public final String getUpdateInfo() {
        return updateInfo;
    }

    public final String getPatchSize() {
        return patchSize;
    }

    public final String getSize() {
        return size;
    }

    public GameUpgradeInfo(String dirPath, JSONObject upgradeInfoObj) {
        this.gameId = upgradeInfoObj.optString("id");
        // The key "packag" is read exactly as written.
        this.packageName = upgradeInfoObj.optString("packag");
        this.version = upgradeInfoObj.optString("version");
        this.versionCode = upgradeInfoObj.optInt("versioncode");
        this.publishDate = TimeUtils.formatDate(upgradeInfoObj.optInt("dateline"));
        // 是否是强制升级，0：否，1：是
        this.compelFlag = upgradeInfoObj.optInt("is_compel");
        this.updateInfo = upgradeInfoObj.optString("update_info");
        this.md5 = upgradeInfoObj.optString("md5_file");
        this.size = upgradeInfoObj.optString("size");
        this.sizeBytes = upgradeInfoObj.optInt("size_byte");
        this.downloadUrl = upgradeInfoObj.optString("downurl");
        this.patchUrl = upgradeInfoObj.optString("patch");
        this.patchSize = upgradeInfoObj.optString("patchSize");
        this.patchMd5 = upgradeInfoObj.optString("patchMd5");
        this.dirPath = dirPath;

        // 确定升级类型
        computeUpgradeType();
        // 确定本地可用升级文件路径
        buildAvailApkPath(dirPath);
        // For a patch upgrade the full APK is validated against the patch MD5 fallback; for a full
        // upgrade the APK is validated against md5.
        if (isPatchUpgrade()) {
            // 验证本地升级文件是否有效
            checkPatchFiles(this.apkPath);
        } else {
            // 校验本地 apk 是否可用
            this.haveLocalApk = isLocalApkValid(this.apkPath);
            if (!this.haveLocalApk) {
                // 校验本地 meta 是否可用
                if (!isMetaMd5Matched(md5)) {// 清除已有不能用文件
                    deletePath(this.apkPath);
                }
            }
        }
    }

    // 有 patch 链接则为增量升级
    private void computeUpgradeType() {
        // An empty patch link, which is what optString returns when the key is missing, means a
        // full APK upgrade.
        this.upgradeType = Convert.isEmpty(patchUrl) ? UpgradeInfo.UPGRADE_TYPE_APK : UpgradeInfo.UPGRADE_TYPE_PATCH;
    }

    private void buildAvailApkPath(String dirPath) {
        String fileNameSuffix = isPatchUpgrade() ? ".apk.patch" : ".apk";
        // getName keeps only the last path segment, so a package value "a/b" gives "b.apk".
        String fileName = new File(packageName + fileNameSuffix).getName();
        this.apkPath = dirPath + "/" + fileName;
    }

    private boolean isLocalApkValid(String path) {
        boolean valid = false;
        File file = new File(path);
        if (file != null && file.exists()) {

            PackageManager pm = OperateCenter.getInstance().getConfig().getAppContext()
                    .getPackageManager();
            PackageInfo pi = pm.getPackageArchiveInfo(path, 0);

            // Both the archive version code and the file MD5 must match; a file of the right
            // version but wrong content is not valid.
            if (pi != null && (pi.versionCode == this.versionCode)) {
                String localApkMd5 = ApkUtils.getFileMd5(file);
                Logger.info("localApkMd5: " + localApkMd5 + ", onlineApkMd5: " + md5);
                // 验证升级文件是否完整
                if (md5.equals(localApkMd5)) {
                    valid = true;
                }
            }
        }
        return valid;
    }

    private void checkPatchFiles(String patchApkPath) {
        String pureApkPath = patchApkPath.replace(".patch", "");
        this.haveLocalApk = isLocalApkValid(pureApkPath);
        // When neither the APK nor the meta check passes, the patch, the full APK and the meta
        // file are all removed.
        if (!haveLocalApk && !isMetaMd5Matched(patchMd5)) {
            deletePath(patchApkPath);
            deletePath(pureApkPath);
        }
    }

    private void deletePath(String path) {
        deleteFile(new File(path));
    }

    /**
     * The meta file is removed on every call, even when the target file does not exist.
     */
    private void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
        File metaFile = new File(this.dirPath + "/" + ".upgrade_meta");
        if (metaFile != null && metaFile.exists()) {
            metaFile.delete();
        }
    }

    private boolean isMetaMd5Matched(String packageMd5) {
        // Returns false for null without touching the meta file.
        if (packageMd5 == null) {
            return false;
        }
        String metaPath = dirPath + "/" + ".upgrade_meta";
        File file = new File(metaPath);
        String localMd5 = ApkUtils.getFileMd5(file);
        Logger.info("md5: localMd5 = " + packageMd5 + ": " + localMd5);
        return packageMd5.equals(localMd5);
    }

    @Override
    public String toString() {
        return "GameUpgradeInfo: [" + gameId + ", " + packageName + ", " + version + ", "
                + versionCode + ", " + publishDate + ", (locate info)" + updateInfo
                + ", (isCompel)" + compelFlag + ", " + md5 + "," + downloadUrl + "," + size + ","
                + sizeBytes + ", (haveLocalApk)" + haveLocalApk + ", " + patchMd5 + ","
                + patchSize + ", " + patchUrl + ", " + apkPath + "]";
    }
}
