// Stand-in for the separate payment module cn.m4399.iab (IabUtil of cn.m4399.iab.iabutil), which is
// not part of this project. Only the members the SDK calls; it answers as a module that is not
// installed yet: its update installs it (kept on the phone) and answers success, and it is ready
// from then on.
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
        return activity.getSharedPreferences("iab_module", 0).getBoolean("installed", false);
    }

    public void update(IabUpdater.UpdateListener listener) {
        activity.getSharedPreferences("iab_module", 0).edit().putBoolean("installed", true).commit();
        listener.onIabUpdated(new IabResult(0, "iab module installed"));
    }
}
