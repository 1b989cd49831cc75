package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Facts about the device and the host application.
 */
public class AppUtil {

    private static final String PREFS = "m4399_ope_env";
    private static final String KEY_TEST_ENV = "test_environment";

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getDeviceId(Context context) {
        String id = null;
        try {
            // This can throw SecurityException without the phone-state permission. The error is
            // logged and ANDROID_ID is used instead.
            id = telephony(context).getDeviceId();
        } catch (Exception e) {
            Logger.debug("device id unavailable: %s", e.getMessage());
        }
        if (Convert.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // Never returns null.
        return id == null ? "" : id;
    }

    public static String getImsi(Context context) {
        // Returns empty rather than null when the value is missing or the read throws.
        try {
            String imsi = telephony(context).getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPhoneNumber(Context context) {
        // Returns empty rather than null when the value is missing or the read throws.
        try {
            String number = telephony(context).getLine1Number();
            return number == null ? "" : number;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * @return the operator of the SIM, empty when there is no SIM
     */
    public static String getSimOperator(Context context) {
        TelephonyManager tm = telephony(context);
        // Empty both when the telephony service is absent and when the SIM is not ready.
        if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return "";
        }
        String operator = tm.getSimOperator();
        return operator == null ? "" : operator;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may give null, which is treated as offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        // The network must be connected, not just present.
        return info != null && info.isConnected();
    }

    /**
     * @return the network type name, like WIFI or MOBILE; empty when offline
     */
    public static String getNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info == null || !info.isConnected() ? "" : info.getTypeName();
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @return the width the system keeps at the screen's side (a notch in landscape), 0 when none
     */
    public static int getSideInset(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point real = new Point();
        wm.getDefaultDisplay().getRealSize(real);
        // This is the real width minus the app's width. For example, 2340 real and 2214 usable
        // gives 126. max keeps the result from going below 0.
        return Math.max(0, real.x - getDisplayMetrics(context).widthPixels);
    }

    public static boolean isSpecialDevice(Context context) {
        // Any positive side inset counts.
        return getSideInset(context) > 0;
    }

    public static void setTestEnvironment(Context context, boolean isTest) {
        // apply writes to disk in the background, but reads in this process see the new value at
        // once.
        prefs(context).edit().putBoolean(KEY_TEST_ENV, isTest).apply();
    }

    public static boolean isTestEnvironment(Context context) {
        // False when never set.
        return prefs(context).getBoolean(KEY_TEST_ENV, false);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
