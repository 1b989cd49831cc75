package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.m4399.common.ApiResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.operate.config.ApiUrls;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.config.StatusMessages;
import cn.m4399.operate.control.accountcenter.AccountCenter;
import cn.m4399.operate.control.init.InitManager;
import cn.m4399.operate.control.recharge.RechargeManager;
import cn.m4399.operate.control.collect.DataCollector;
import cn.m4399.operate.control.update.UpdateController;
import cn.m4399.operate.util.ActivityGuard;
import cn.m4399.operate.util.CrashHandler;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.json.JSONObject;

/**
 * <p>
 * should init before use
 */
public class OperateCenter {
	/**
	 * The single shared instance; it is created lazily by getInstance() and never cleared, so
	 * module fields persist across calls until the process dies.
	 */
	private static OperateCenter instance;
	private OnInitGloabListener initListener;
	private OperateCenterConfig config;
	private InitManager initManager;
	private DataCollector dataCollector;
	private AccountCenter accountCenter;
	private RechargeManager rechargeManager;

	private OperateCenter() {
	}

	public void destroy() {
		Logger.info("DESTROY SDK...");
		try {
			if (null != dataCollector) {
				dataCollector.destroy();
			}
            SdkContext.getInstance().getFloatingBall().destroy();
			UpdateController.getInstance().destroy();
			// Calls Object.finalize directly; any Throwable from this or the earlier teardown is
			// caught and only printed, so destroy never throws.
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void setConfig(OperateCenterConfig config) {
		this.config = config;
	}
	
	public OperateCenterConfig getConfig() {
		return config;
	}
	
	public static OperateCenter getInstance() {
		// The whole check runs under the class lock, so concurrent first calls still create
		// exactly one instance.
		synchronized (OperateCenter.class) {
			if (instance == null) {
				instance = new OperateCenter();
			}
		}
		return instance;
	}

	/**
	 * <p>
	 * First Step
	 * 
	 * @param l
	 *            OnInitGloabListener
	 */
	public void init(final Context context, OnInitGloabListener l) {
		// The crash handler is installed before anything else, so failures during setup are also
		// caught.
		CrashHandler.getInstance().install();
		initListener = l;
        SdkContext.getInstance().setTopActivity(context);
		// Modules are only built once base setup reports success; on failure they stay null.
		SdkContext.getInstance().setup(context, new ResultCallback() {
			@Override
			public void onResult(ApiResult result) {
				if (result.isSuccess()) {
					Logger.info("Init base info success: %s", result.toString());
					initModules(context);
				} else {
					Log.v("m4399SDK", "Init SDK Environment Failed...");
				}
			}
		});
	}

	private void initModules(Context context) {
		initManager = new InitManager(context);
		// a new collector ends the one before it
		if (null != dataCollector) {
			dataCollector.destroy();
		}
		dataCollector = new DataCollector(context);
		accountCenter = new AccountCenter(context);
		rechargeManager = new RechargeManager(context);
		UpdateController.getInstance().init(context);

		// The callback is set after every module exists, because onConfigLoaded dereferences
		// dataCollector and rechargeManager.
		initManager.setCallback(new InitManager.InitCallback() {
			@Override
			public void onConfigLoaded(JSONObject response) {
				// optJSONObject yields null when the key is absent, so the managers may receive
				// null configs.
				dataCollector.setOperateConfig(response.optJSONObject("operate_config"));
				rechargeManager.setPayConfig(response.optJSONObject("pay_config"));
				//根据init结果进行更新检测
				UpdateController.getInstance().checkUpdate();
			}

			@Override
			public void onInitResult(boolean isInited, User user) {
				// Reads the listener through the singleton; if init was called with a null
				// listener this throws.
				OperateCenter.getInstance().getOnInitGloabListener()
						.onInitFinished(isInited, user);
				AccountCenter.notifyInitState(isInited);
			}
		});		
	}
	
	/**
	 * <p>Before check for update, assure the initialization finished
	 */
	public void doCheck(Context context, final OnCheckFinishedListener l) {
		// Every public entry point bails out early when the config is missing, since the process
		// may have been restarted without init.
		if (ActivityGuard.isConfigMissing()) {
			Logger.e("not init or sdk process is killed,method:doCheck()");
			return;
		}
        SdkContext.getInstance().setTopActivity(context);
		// manual check is forbidden when auto update has been adapted.
		if (SdkContext.getInstance().getGameInfo()
				.getAutoupdateEnabled()) {
			Logger.w("Autoupdae has been adapted, and manual locate is forbit.");
			// With auto update adapted, a manual check answers at once with the shared
			// InvalidUpgrade result instead of querying.
			l.onCheckResponse(UpgradeInfo.InvalidUpgrade);
			return;
		}
		UpdateController.getInstance().checkUpgrade(l);
	}
	
	public void doDownload(Context context, OnDownloadListener l) {
		UpdateController.getInstance().download(l);
	}
	
	public void doInstall(Context context) {
		UpdateController.getInstance().install();
	}
	
	/**
	 * <p>activity context
	 */
	public void login(Context context, OnLoginFinishedListener l) {
        // The top activity is recorded before the config check, unlike the other entry points.
        SdkContext.getInstance().setTopActivity(context);
		if (ActivityGuard.isConfigMissing()) {
			Logger.e("not init or sdk process is killed,method:login");
			// -153 is the same status used by recharge when the config is missing; the user passed
			// is null here but an empty User below.
			l.onLoginFinished(false, -153, null);
			return;
		}
		if (initManager != null && initManager.isInited()) {			
			accountCenter.login(context, l);
            // The cast requires an Activity context; a plain Context throws ClassCastException
            // after login has started.
            SdkContext.getInstance().getFloatingBall().attach((Activity) context);
		} else {
			l.onLoginFinished(false, 21, new User());
		}
	}
	
	/**
	 * <p>Switch account
	 */
	public void switchAccount(Context context, OnLoginFinishedListener l) {
		if (ActivityGuard.isConfigMissing()) {
			Logger.e("not init or sdk process is killed,method:switchAccount");
			l.onLoginFinished(false, -153, null);
			return;
		}
		// The current account is logged out before login starts again, so a failed re-login leaves
		// no user signed in.
		accountCenter.logoutAccount(true);
		this.login(context, l);
	}
	
	public void setServer(String server) {
		if (ActivityGuard.isConfigMissing()) {
			Logger.e("not init or sdk process is killed,method:setServer()");
			return;
		}
		accountCenter.setServer(server);
	}
	
	public void logout() {
		if (ActivityGuard.isConfigMissing()) {
			Logger.e("not init or sdk process is killed,method:logout");
			return;
		}
		accountCenter.logoutAccount(false);
	}
	
	/**
	 * <p>For game exits
	 */
	public void shouldQuitGame(final Context context, OnQuitGameListener l) {
		if (ActivityGuard.isConfigMissing()) {
			Logger.e("not init or sdk process is killed,method:shouldQuitGame()");
			return;
		}
        SdkContext.getInstance().setTopActivity(context);
		accountCenter.checkQuitGame(context, l);
	}
	
	/**
	 * <p>Return logged in User object
	 */
	public User getCurrentAccount() {		
		User currentUser;
		if (ActivityGuard.isConfigMissing()) {
			Logger.e("not init or sdk process is killed,method:getCurrentAccount()");
			// Returns an empty User rather than null so callers can read fields without a null
			// check.
			currentUser = new User();
		} else {
			currentUser = accountCenter.getCurrentAccount();
		}
		return currentUser;
	}
	
	public boolean removeCacheAccount(String name) {
		boolean isExist = false;
		if (ActivityGuard.isConfigMissing()) {
			Logger.e("not init or sdk process is killed,method:removeCacheAccount()");
		} else {
			isExist = accountCenter.removeCacheAccount(name);
		}
		return isExist;
	}

	
	/**
	 * <p> Get the cache accounts
	 */
	public String[] getCacheAccounts() {
		if (ActivityGuard.isConfigMissing()) {
			Logger.e("not init or sdk process is killed,method:getCacheAccounts()");
			return null;
		}
		return accountCenter.getCacheAccounts();
	}
	/**
	 * <p>
	 * Judge if the user has logged in
	 */
	public boolean isLogin() {
		boolean isLogin = false;
		if (ActivityGuard.isConfigMissing()) {
			Logger.e("not init or sdk process is killed,method:isLogin()");
		} else {
			isLogin = AccountCenter.isLogin();
		}
		return isLogin;
	}

	/**
	 * <p> For game forum
	 */
	public void showGameForum(Activity context) {
		if (ActivityGuard.isConfigMissing()) {
			Logger.e("not init or sdk process is killed,method:showGameForum()");
			return;
		}
		accountCenter.showGameForum(context);
	}

	/**
	 * <p> For game recharge
	 */
	public void recharge(Context context, int amount, String mark,
                         String productName, OnRechargeFinishedListener l) {
		if (ActivityGuard.isConfigMissing()) {
			Logger.e("not init or sdk process is killed,method:recharge()");
			l.onRechargeFinished(false, -153, ResourceUtils.getString("m4399_ope_process_killed"));
			return;
		}
        SdkContext.getInstance().setTopActivity(context);
		rechargeManager.recharge(context, amount, mark, productName, l);
	}

	/**
	 * <p> get the status message
	 */
	public static String getResultMsg(int statusCode) {
		// Unknown status codes fall back to a generic message string.
		return StatusMessages.messages.get(statusCode,
				ResourceUtils.getString("m4399_ope_sdk_unknown_circumstance"));
	}

	public void setSupportExcess(boolean isSupport) {
		if (ActivityGuard.isConfigMissing()) {
			Logger.e("not init or sdk process is killed,method:setSupportExcess()");
		} else {			
			rechargeManager.setSupportExcess(isSupport);			
		}
	}

	public static final String getVersion() {
		return "2.17.1.4"; 
	}
	
	public final OnInitGloabListener getOnInitGloabListener() {
		return initListener;
	}
	// --------------------------------callback interface
	// --------------------------------
	public interface OnRechargeFinishedListener {
		public void onRechargeFinished(boolean success, int statusCode,
				String result);
	}

	public interface OnQuitGameListener {
		public void onQuitGame(boolean shouldQuitGame);
	}

	public interface OnInitGloabListener {
		public void onInitFinished(boolean isOK, User user);
		
		public void onUserAccountLogout(boolean isOn, int code);
		
		public void onSwitchUserAccountFinished(boolean isOk, User current);
	}
	
	public interface OnLoginFinishedListener {
		public void onLoginFinished(boolean isOk, int resultCode, User user);
	}
	
	public interface OnDownloadListener {
		public void onDownloadStart();
		
		public void onDownloadSuccess();
		
		public void onDownloadFail(int resultCode, String msg);
		
		public void onDownloadProgress(long finished, long total);
	}
	
	public interface OnCheckFinishedListener {		
		public void onCheckResponse(UpgradeInfo upgradeInfo);
	}
	
	/**
	 * 绑定手机号结果返回接口
	 */
	public interface OnPhoneBindResultListener {

		/**
		 * 	<p>绑定手机结果返回
		 * 
		 * @param code
		 *            绑定手机状态码
		 * @param msg
		 *            绑定手机状态码说明
		 */
		public void onPhoneBindResult(int code, String msg);
	}

	/**
	 * 监听当前绑定手机号状态接口
	 */
	public interface OnCheckPhoneBindStateListener {

		public void onCheckPhoneBindState(int code, String msg);
	}
	
	/**
	 * 截图监听接口
	 */
	public interface OnScreenshotListener {
		public void onGetData(int requestCode, Intent data);
	}

	/**
	 * 手机绑定接口
	 */
	public void bindPhone(Context context, OnPhoneBindResultListener l) {
		if (ActivityGuard.isConfigMissing()) {
			Logger.e("not init or sdk process is killed,method:bindPhone()");
			// Phone binding reports -4 with a fixed message when the config is missing, not the
			// -153 used by login and recharge.
			l.onPhoneBindResult(-4, "SDK\u8fdb\u7a0b\u88ab\u6740");
			return;
		}
		accountCenter.bindPhone(context, l);
	}

	public void checkBindPhoneState(OnCheckPhoneBindStateListener l) {
		if (ActivityGuard.isConfigMissing()) {
			Logger.e("not init or sdk process is killed,method:checkBindPhoneState()");
			l.onCheckPhoneBindState(-4, "SDK\u8fdb\u7a0b\u88ab\u6740");
			return;
		}
		accountCenter.checkBindPhoneState(l);
	}

	/**
	 * <p> Set the server for test
	 * @param isTest
	 */
	public void setTestServer(boolean isTest) {
		ApiUrls.init(isTest);
	}
}
