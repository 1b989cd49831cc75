package cn.m4399.operate;

import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 返回的升级详细信息
 */
public final class UpgradeInfo {
	/** 不需要更新 */
	public static final int APK_CHECK_NO_UPDATE = 0;
	/** 需要更新 */
	public static final int APK_CHECK_NEED_UPDATE = 1;
	/** 参数错误 */
	public static final int APK_CHECK_PARAM_ERROR = 2;
	/** 存储错误 */
	public static final int APK_CHECK_STORAGE_ERROR = 3;
	/** APK MD5 */
	public static final int APK_CHECK_APK_MD5 = 4;
	/** 检测出错 */
	public static final int APK_CHECK_ERROR = 5;
	/** 其他错误 */
	public static final int APK_CHECK_UNKNOWN_ERROR = 6;
	/** 非法检测 */
	public static final int APK_CHECK_INVALID_CHECK = 7;

	/**
	 * 升级类型 <br>
	 * 0 : 全包更新<br>
	 * 1 : 补丁包更新<br>
	 */
	public static final int UPGRADE_TYPE_APK = 0;
	/**
	 * Only upgradeType 1 is shown as "patch" in toString; every other value prints as "apk".
	 */
	public static final int UPGRADE_TYPE_PATCH = 1;
	
	private String upgradeSize;
	private String newApkSize;
	
	private String versionCode;
	private String versionName;
	private String upgradeMsg;
	private String upgradeTime;
	private int upgradeType;
	private boolean isCompel;


	private int resultCode;
	private String resultMsg;
	
	// 当升级类型为：增量升级时 是否存在本地缓存增量包
	private boolean haveLocalSrc;
	
	/**
	 * 初始化结果信息
	 */
	public UpgradeInfo(int code, String msg) {
		// Result-only form used for failed or rejected checks; all upgrade fields keep their
		// defaults (null, 0, false).
		resultCode = code;
		resultMsg = msg;
	}

	/**
	 * 非法检测结果
	 */
	public static UpgradeInfo InvalidUpgrade = new UpgradeInfo(
			APK_CHECK_INVALID_CHECK,
			ResourceUtils.getString("m4399_ope_update_invlid_check"));
	
	public UpgradeInfo(int code, String msg, int upgradeType, String versionName,
			String versionCode, String upgradeMsg, String upgradeTime, String patchSize, String fullSize, boolean isCompel, boolean haveLocalSrc) {
		this(code, msg);
		this.upgradeType = upgradeType;
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.upgradeMsg = upgradeMsg;
		this.upgradeTime = upgradeTime;
		// patchSize becomes upgradeSize and fullSize becomes newApkSize; the constructor argument
		// order differs from the field names.
		this.upgradeSize = patchSize;
		this.newApkSize = fullSize;
		this.isCompel = isCompel;
		this.haveLocalSrc = haveLocalSrc;
	}

	
	public int getResultCode() {
		return resultCode;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public int getUpgradeType() {
		return upgradeType;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public String getUpgradeMsg() {
		return upgradeMsg;
	}

	public String getUpgradeTime() {
		return upgradeTime;
	}

	public String getUpgradeSize() {
		return upgradeSize;
	}

	public String getNewApkSize() {
		return newApkSize;
	}

	public boolean isCompel() {
		return isCompel;
	}
	
	public boolean haveLocalSrc() {
		return haveLocalSrc;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Upgrade info : {\n");
		builder.append("upgradeType: " + (upgradeType == UPGRADE_TYPE_PATCH ? "patch" : "apk")
				+ "\n");
		builder.append("versionName: " + versionName + "\n");
		builder.append("versionCode: " + versionCode + "\n");
		builder.append("upgradeMsg: " + upgradeMsg + "\n");
		builder.append("upgradeTime: " + upgradeTime + "\n");
		// 升级包的大小
		builder.append("upgradeSize(M): " + upgradeSize + "\n");
		// 新版本的apk大小
		builder.append("newApkSize(M): " + newApkSize + "\n");
		builder.append("isCompel: " + isCompel + "\n");
		// 是否存在有效的差分包
		builder.append("haveLocalApk(Patch)" + haveLocalSrc);
		builder.append("}");
		return builder.toString();
	}
}
