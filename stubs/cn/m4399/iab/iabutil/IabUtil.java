// Stand-in for the separate payment module cn.m4399.iab (IabUtil of cn.m4399.iab.iabutil), which is
// not part of this project. Only the members the SDK calls; it answers as a module that is not
// installed yet: never ready, and its update fails, so no payment goes through it.
package cn.m4399.iab.iabutil;

import android.app.Activity;
import android.content.pm.PackageManager;

public class IabUtil {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    private final Activity activity;

    public IabUtil(Activity activity, int iabId, String iabKey) {
        this.activity = activity;
    }

    public boolean isWeChatInstalled() {
        try {
            activity.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isModuleReady() {
        return false;
    }

    public void update(IabUpdater.UpdateListener listener) {
        listener.onIabUpdated(new IabResult(IabResult.MODULE_UNAVAILABLE, "iab module unavailable"));
    }
}
