package cn.m4399.recharge.utils.common;

import android.util.Log;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;

/**
 * The SDK's log: debug and info lines only when the game's config enables debug.
 */
public class Logger {

    private static final String TAG = "m4399SDK";

    private static boolean isDebug() {
        OperateCenterConfig config = OperateCenter.getInstance().getConfig();
        // With no config yet, debug counts as off.
        return config != null && config.isDebugEnabled();
    }

    private static String format(String msg, Object... args) {
        if (msg == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return msg;
        }
        // String.format runs only when msg has '%'. A bad format falls back to appending the args,
        // so ("paid", 5) logs "paid 5".
        if (msg.contains("%")) {
            try {
                return String.format(msg, args);
            } catch (Exception ignored) {
            }
        }
        StringBuilder builder = new StringBuilder(msg);
        for (Object arg : args) {
            builder.append(' ').append(arg);
        }
        return builder.toString();
    }

    public static void debug(String msg, Object... args) {
        if (isDebug()) {
            Log.d(TAG, format(msg, args));
        }
    }

    public static void log(String msg, Object... args) {
        debug(msg, args);
    }

    public static void info(String msg, Object... args) {
        if (isDebug()) {
            Log.i(TAG, format(msg, args));
        }
    }

    /**
     * Warnings and errors are logged even when debug is off.
     */
    public static void w(String msg, Object... args) {
        Log.w(TAG, format(msg, args));
    }

    public static void error(String msg, Object... args) {
        Log.e(TAG, format(msg, args));
    }

    public static void e(String msg, Object... args) {
        error(msg, args);
    }
}
