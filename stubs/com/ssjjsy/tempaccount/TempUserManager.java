/*
 * Stand-in for the temp-account library (com.ssjjsy.tempaccount), a third-party jar that hands
 * out a temporary guest account (suid) per device and game. Only the members the SDK calls.
 * It answers on the main looper with a temp user derived from the game key and the device.
 */
package com.ssjjsy.tempaccount;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

public class TempUserManager {
    private static String gameKey = "";

    public static void setGameKey(String key) {
        gameKey = key == null ? "" : key;
    }

    public static void setDebug(boolean isDebug) {
    }

    public static void getTempUser(Context context, int timeoutMs, final OnGetTempUserCallBack callBack) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String suid = String.valueOf(100000000L + Math.abs((long) (gameKey + "|" + androidId).hashCode()) % 900000000L);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callBack.onSucceed(new TempUser(suid, ""));
            }
        });
    }
}
