/*
 * Process-wide holder for the SDK's runtime state: the top activity, device, game and user info, a
 * device-level property store and helper objects. setup must run first, with an Activity context.
 * It creates the helpers and the store, initialises resources and API URLs, then asks for the
 * phone-state permission. Once the permission is granted it loads device info, prepares a
 * temporary account, and only after that succeeds builds GameInfo and reports success. Until this
 * chain completes, getGameInfo or getUserInfo can return null, and the device JSON methods use
 * both of them. If the permission is denied, quitGame runs.
 */
package cn.m4399.operate.config;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import cn.m4399.common.ApiResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.common.permission.PermissionChecker;
import cn.m4399.common.permission.PermissionListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.screenshot.ScreenshotMonitor;
import cn.m4399.operate.ui.widget.ball.AssistManager;
import cn.m4399.operate.user.DeviceInfo;
import cn.m4399.operate.user.GameInfo;
import cn.m4399.operate.user.UserInfo;
import cn.m4399.recharge.utils.common.AppUtil;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.PropertyStore;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.HashMap;

public class SdkContext {
    private Activity topActivity;
    protected Context mAppContext;
    /**
     * The field is package-private, so code in this package can read or replace the instance
     * directly.
     */
    static SdkContext instance;

    private DeviceInfo deviceInfo;
    private GameInfo gameInfo;
    private UserInfo userInfo;
    private String storeUrl;

    private boolean initialized = false;

    private PermissionChecker permissionManager;

    private PropertyStore deviceStore;

    private AssistManager floatingBall;
    private ScreenshotMonitor screenshotHelper;


    private boolean forceExit = false;
    private StringBuilder jsonBuilder;

    public boolean isForceExit() {
        return forceExit;
    }

    public void setForceExit(boolean forceExit) {
        this.forceExit = forceExit;
    }

    /**
     * The three info objects start null and are filled in during setup. Only the permission
     * checker exists from construction.
     */
    private SdkContext() {
        deviceInfo = null;
        gameInfo = null;
        userInfo = null;

        permissionManager = new PermissionChecker();
    }

    public static SdkContext getInstance() {
        synchronized (SdkContext.class) {
            if (instance == null) {
                instance = new SdkContext();
            }
        }

        return instance;
    }

    public void setup(Context context, final ResultCallback callback) {
        mAppContext = context;
        // The cast throws unless the context passed to setup is an Activity.
        floatingBall = new AssistManager((Activity) mAppContext);

        screenshotHelper = new ScreenshotMonitor(mAppContext);
        deviceStore = new PropertyStore(context, "device");
        // This must follow the store's creation on the line above, because setProperty does
        // nothing while deviceStore is null.
        setProperty("screen_orientation", String.valueOf(OperateCenter.getInstance().getConfig().getOrientation()));

        ResourceUtils.init(mAppContext);
        // ApiUrls receives AppUtil's test-environment flag before the permission flow starts.
        ApiUrls.init(AppUtil.isTestEnvironment(mAppContext));

        deviceInfo = new DeviceInfo();
        permissionManager.check(mAppContext, new PermissionListener() {
            @Override
            public void onGranted() {
                deviceInfo.load();
                Logger.debug("DeviceInfo inited: " + deviceInfo);

                userInfo = new UserInfo();
                // Game info is built only after the temporary account succeeds. On failure the
                // callback receives that result unchanged and gameInfo stays null.
                userInfo.prepareTempAccount(new ResultCallback() {
                    @Override
                    public void onResult(ApiResult result) {
                        if (result.isSuccess()) {
                            Logger.debug("UserInfo inited: " + userInfo);

                            String gameKey = OperateCenter.getInstance().getConfig().getGameKey();
                            gameInfo = new GameInfo(gameKey);
                            gameInfo.load();
                            Logger.info("GameInfo inited: " + gameInfo);

                            // Success is reported as a new ApiResult with code 0, true and an
                            // empty message.
                            callback.onResult(new ApiResult(0, true, ""));
                        } else {
                            callback.onResult(result);
                        }
                    }
                });
            }

            @Override
            public void onDenied() {
                quitGame();
            }
        }, ResourceUtils.getString("m4399_rationale_phone_permission"),
                "android.permission.READ_PHONE_STATE");
    }

    public void quitGame() {
        // Without a known top activity the process is not killed; a toast asks the user to quit.
        if (topActivity == null) {
            Toast.makeText(mAppContext, ResourceUtils.getString("m4399_com_quit_game_manually"), Toast
                    .LENGTH_SHORT).show();
        } else {
            try {
                OperateCenter.getInstance().destroy();
                topActivity.finish();
                // The steps run in order: destroy the center, finish the activity, kill the
                // process. An exception is printed and the remaining steps are skipped.
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setTopActivity(Context ctx) {
        // Non-Activity contexts are ignored, so the last Activity passed in stays current.
        if (ctx instanceof Activity) {
            if (ctx != topActivity) {
                topActivity = (Activity) ctx;
            }
        }
    }

    public Activity getTopActivity() {
        return topActivity;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public GameInfo getGameInfo() {
        return gameInfo;
    }

    public void refreshUserInfo() {
        userInfo.clearUser();
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Each value is written as a quoted string. SERVER_SERIAL appears only when the user's server
     * is non-empty, and a null udid becomes an empty string. The result ends with NETWORK_TYPE and
     * a closing brace.
     */
    private String buildDeviceJson() {
        jsonBuilder = new StringBuilder();
        jsonBuilder.append("{")
                .append("\"DEVICE_IDENTIFIER\":\"" + deviceInfo.getId() + "\",")
                .append("\"SCREEN_RESOLUTION\":\"" + deviceInfo.getWidth() + "*" + deviceInfo
                        .getHeight() + "\",")
                .append("\"DEVICE_MODEL\":\"" + deviceInfo.getModel() + "\",")
                .append("\"DEVICE_MODEL_VERSION\":\"" + deviceInfo.getModelVersion() + "\",")
                .append("\"SYSTEM_VERSION\":\"" + deviceInfo.getSystemVersion() + "\",")
                .append("\"PLATFORM_TYPE\":\"" + DeviceInfo.getPlatform() + "\",")
                .append("\"SDK_VERSION\":\"" + getSdkVersion() + "\",")
                .append("\"GAME_KEY\":\"" + gameInfo.getGameKey() + "\",")
                .append("\"CANAL_IDENTIFIER\":\"" + gameInfo.getChannel() + "\",");

        if (!TextUtils.isEmpty(userInfo.getServer())) {
            jsonBuilder.append("\"SERVER_SERIAL\":\"" + userInfo.getServer() + "\",");
        }

        jsonBuilder.append("\"GAME_VERSION\":\"" + gameInfo.getVersion() + "\",")
                .append("\"BID\":\"" + gameInfo.getPackageName() + "\",")
                .append("\"IMSI\":\"" + deviceInfo.getImsi() + "\",")
                .append("\"PHONE\":\"" + deviceInfo.getPhone() + "\",");

        String udid = deviceInfo.getUdid();
        if (udid == null) {
            udid = "";
        }
        boolean debugEnable = OperateCenter.getInstance().getConfig().isDebugEnabled();
        jsonBuilder.append("\"UDID\":\"" + udid + "\",")
                .append("\"DEBUG\":\"" + debugEnable + "\"");

        return jsonBuilder.toString().concat(",\"NETWORK_TYPE\":\"" + deviceInfo
                .getNetwork() + "\"}");
    }

    public String getDeviceJson() {
        // The closing brace is replaced to append UID as the last field, so
        // ...,"NETWORK_TYPE":"wifi"} becomes ...,"NETWORK_TYPE":"wifi","UID":"42"}.
        return buildDeviceJson().replace("}", ",\"UID\":\"" + userInfo.getUid() + "\"}");
    }

    public String getDeviceJsonWithUid(String uid) {
        return buildDeviceJson().replace("}", ",\"UID\":\"" + uid + "\"}");
    }

    @Override
    public String toString() {
        String text = "Device: \n" + getDeviceInfo().toString() + "\n" + getGameInfo()
                .toString() + "\n" + getUserInfo().toString();

        return text;
    }


    /**
     * 获取某个属性值
     *
     * @param key 属性key值
     * @param def 默认值
     * @return 取得的值
     */
    public String get(String key, String def) {
        // An empty stored value counts as missing: a stored "" with def "x" returns "x".
        String val = deviceStore.getProperty(key, null);
        if (!TextUtils.isEmpty(val)) {
            return val;
        } else {
            return def;
        }
    }

    /**
     * 获取某个属性值
     *
     * @param key 属性key值
     * @param def 默认值
     * @return 取得的值
     */
    public int get(String key, int def) {
        // Before setup the store is null and def is returned.
        return deviceStore == null ? def : deviceStore.getIntProperty(key, def);
    }

    /**
     * 保存单个属性，一个属性一个值
     *
     * @param key 属性key值
     * @param val 属性value值
     */
    public void setProperty(String key, String val) {
        // Writes made before setup creates the store are dropped.
        if (deviceStore != null) {
            deviceStore.setProperty(key, val);
        }
    }

    /**
     * 保存多个属性，多个属性多个值
     *
     * @param properties 要保存的key-value集合
     */
    public void putProperties(HashMap<String, String> properties) {
        if (deviceStore != null && properties != null) {
            deviceStore.setProperties(properties);
        }
    }

    /**
     * Get SDK version
     *
     * @return SDK version
     */
    public String getSdkVersion() {
        return "2.17.1.4";
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public void setStoreUrl(String url) {
        this.storeUrl = url;
    }

    public PermissionChecker getPermissionManager() {
        return permissionManager;
    }

    public Context getAppContext() {
        return mAppContext;
    }


    public AssistManager getFloatingBall() {
        return floatingBall;
    }

}
