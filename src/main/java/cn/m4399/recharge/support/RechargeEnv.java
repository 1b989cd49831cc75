package cn.m4399.recharge.support;

import android.content.Context;

import cn.m4399.operate.config.SdkContext;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 充值模块的运行环境：应用 Context、图片加载，以及本次输入的手机号
 */
public class RechargeEnv {
    /**
     * Created with the class, so getInstance never returns null.
     */
    private static RechargeEnv instance = new RechargeEnv();
    private static DisplayImageOptions displayOptions;

    /**
     * Stays null until setPhone is called.
     */
    private String phone;

    public static RechargeEnv getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return SdkContext.getInstance().getAppContext();
    }

    /**
     * The loader is set up on first use.
     */
    public static ImageLoader getImageLoader() {
        ImageLoader loader = ImageLoader.getInstance();
        // The loader is set up only on the first call; later calls reuse that configuration.
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(getAppContext()));
        }
        return loader;
    }

    public static DisplayImageOptions getDisplayOptions() {
        // Built on first use and then shared by every caller; images are cached in memory and on
        // disk.
        if (displayOptions == null) {
            displayOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        }
        return displayOptions;
    }

    /**
     * 申请验证码时输入的手机号；验证成功的号码另存于 RechargeState
     */
    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
