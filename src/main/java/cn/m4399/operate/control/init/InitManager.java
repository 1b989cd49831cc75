package cn.m4399.operate.control.init;

import android.content.Context;
import android.text.TextUtils;

import cn.m4399.operate.User;
import cn.m4399.operate.config.OnlineConfigLoader;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.log.LogUploader;
import cn.m4399.operate.user.UserInfo;
import cn.m4399.operate.util.ApkUtils;
import cn.m4399.recharge.utils.common.Logger;

import org.json.JSONObject;

/**
 * Finishes the SDK init once the base setup is done: the channel of the apk, the crash logs of
 * earlier runs and the online config. Nothing starts before {@link #setCallback}.
 */
public class InitManager {
    private Context mContext;
    private InitCallback callback;
    private boolean inited = false;

    public InitManager(Context context) {
        mContext = context;
    }

    /**
     * Sets the callback and starts loading the online config.
     */
    public void setCallback(InitCallback callback) {
        // The callback must be set before init runs, since both config answers call it.
        this.callback = callback;
        init();
    }

    private void init() {
        String channel = ApkUtils.getChannelName(mContext.getApplicationInfo().sourceDir);
        // An empty channel from the apk keeps whatever channel GameInfo already has.
        if (!TextUtils.isEmpty(channel)) {
            SdkContext.getInstance().getGameInfo().setChannel(channel);
        }

        new LogUploader().uploadLogFiles();

        new OnlineConfigLoader(mContext).load(false, new OnlineConfigLoader.ConfigListener() {
            @Override
            public void onConfig(JSONObject data) {
                // Set before the callbacks, so isInited and reportResult see the loaded state.
                inited = true;
                Logger.info("Online config loaded");
                // onConfigLoaded comes before onInitResult, and only when a config was loaded.
                callback.onConfigLoaded(data);
                reportResult();
            }

            @Override
            public void onNoConfig() {
                // Without a config, onConfigLoaded is not called, and init reports not signed in
                // even if a state is stored.
                inited = false;
                Logger.e("No online config, init failed");
                reportResult();
            }
        });
    }

    // Init tells whether it ended with the user still signed in from an earlier run
    private void reportResult() {
        UserInfo userInfo = SdkContext.getInstance().getUserInfo();
        // Signed in means the config loaded and a non-empty state is held, e.g. from an earlier
        // run.
        boolean isLogin = inited && !TextUtils.isEmpty(userInfo.getState());
        callback.onInitResult(isLogin, userInfo.toUser());
    }

    /**
     * Whether the online config has been loaded.
     */
    public boolean isInited() {
        return inited;
    }

    public interface InitCallback {
        /**
         * @param config the online config: operate_config, popwindow_config, pay_config
         */
        void onConfigLoaded(JSONObject config);

        /**
         * @param isInited true when init succeeded with a signed-in user (false on a new install
         *                 or when the config could not be loaded)
         */
        void onInitResult(boolean isInited, User user);
    }
}
