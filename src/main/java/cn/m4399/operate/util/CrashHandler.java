/*
 * Acts as a process-wide uncaught exception handler. It writes a crash report file for crashes
 * whose stack trace mentions the SDK's packages, then hands the exception to the handler that was
 * installed before it. install chains it in. After that, uncaughtException runs saveCrashLog,
 * which renders the trace to text, filters it, builds a key=value header from SdkContext and
 * writes header plus trace to a timestamped file under logDir. The time field is shared between
 * saveCrashLog and buildReportHeader, so the file name and error_time match.
 */
package cn.m4399.operate.util;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.user.DeviceInfo;
import cn.m4399.operate.user.GameInfo;
import cn.m4399.operate.user.UserInfo;
import cn.m4399.recharge.utils.common.AppUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;


public class CrashHandler implements Thread.UncaughtExceptionHandler {

    @SuppressLint("StaticFieldLeak")
    private static CrashHandler instance;
    /**
     * Set just before each report is built and read by buildReportHeader.
     */
    private long time;
    /**
     * The handler that was in place before install. Once it holds a value, later install calls
     * skip the swap.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Resolved once, when the class loads, from the external storage root.
     */
    public static final String logDir = Environment.getExternalStorageDirectory().getPath() + "/m4399_sdk/log";

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * Stores the previous default handler before replacing it, so crashes still reach that handler
     * after the report is written.
     */
    public void install() {
        if (defaultHandler == null) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace();
        saveCrashLog(e);
        if (defaultHandler != null) {
            // Passing the exception on after the report is written lets the earlier handler's
            // usual crash handling still run.
            defaultHandler.uncaughtException(t, e);
        }
    }

    // Only crashes whose stack trace touches the SDK's own packages are written to a file
    private void saveCrashLog(Throwable ex) {
        if (ex != null) {
            String error = stackTraceToString(ex);
            // The check is a substring match on the whole printed trace, so an SDK frame in a
            // cause chain also counts.
            if (!isSdkException(error)) {
                Log.d("handleException ", "不是sdk内部的异常");
                return;
            }
            // Must be set before buildReportHeader runs, because the header's error_time reads
            // this field.
            time = System.currentTimeMillis();
            File file = createLogFile("m4399OperateSDK-crash-" + time + ".txt");
            try {
                FileOutputStream out = new FileOutputStream(file);
                PrintWriter writer = new PrintWriter(out);
                // The header ends with "error_msg=", so the stack trace written next becomes that
                // entry's value.
                writer.append(buildReportHeader());
                ex.printStackTrace(writer);
                writer.flush();
                out.flush();
                writer.close();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static File createLogFile(String name) {
        File fd = new File(logDir);
        // Creates the log directory on first use. If the file cannot be created here, the
        // FileOutputStream in saveCrashLog fails, and that error is caught there.
        if (!fd.isDirectory()) {
            fd.mkdirs();
        }
        File file = new File(fd, name);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Produces one "key=value" line per field. Game and user values become "" when that info is
     * null.
     */
    private String buildReportHeader() {
        // Before setup has finished there is no game or user info yet, and their values stay empty
        GameInfo game = SdkContext.getInstance().getGameInfo();
        UserInfo user = SdkContext.getInstance().getUserInfo();
        StringBuilder header = new StringBuilder();
        header.append("device_id=")
                .append(SdkContext.getInstance().getDeviceInfo().getId())
                .append("\n")
                .append("device_model=")
                .append(SdkContext.getInstance().getDeviceInfo().getModel())
                .append("\n")
                .append("device_model_version=")
                .append(SdkContext.getInstance().getDeviceInfo().getModelVersion())
                .append("\n")
                .append("device_plateform_type=")
                .append(DeviceInfo.getPlatform())
                .append("\n")
                .append("device_sim_imsi=")
                .append(AppUtil.getImsi(SdkContext.getInstance().getAppContext()))
                .append("\n")
                .append("device_network_type=")
                .append(AppUtil.getNetwork(SdkContext.getInstance().getAppContext()))
                .append("\n")
                .append("device_phone=")
                .append(AppUtil.getPhoneNumber(SdkContext.getInstance().getAppContext()))
                .append("\n")
                .append("app_game_key=")
                .append(game == null ? "" : game.getGameKey())
                .append("\n")
                .append("app_version=")
                .append(game == null ? "" : game.getVersion())
                .append("\n")
                .append("app_pkg_name=")
                .append(game == null ? "" : game.getPackageName())
                .append("\n")
                .append("sdk_version=")
                .append("2.17.1.4")
                .append("\n")
                .append("sdk_name=")
                .append("Example Ops Kit")
                .append("\n")
                .append("user_id=")
                .append(user == null ? "" : user.getUid())
                .append("\n")
                .append("user_name=")
                .append(user == null ? "" : user.getName())
                .append("\n")
                .append("user_state=")
                .append(user == null ? "" : user.getState())
                .append("\n")
                .append("error_time=")
                .append(time)
                .append("\n")
                .append("error_msg=");
        return header.toString();
    }

    private static String stackTraceToString(Throwable throwable) {
        if (throwable == null) {
            // Null input gives null rather than an empty string.
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            throwable.printStackTrace(new PrintStream(bytes));
        } finally {
            try {
                bytes.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Bytes are decoded with the platform default charset.
        return bytes.toString();
    }

    private boolean isSdkException(String error) {
        // Matches either SDK package prefix anywhere in the text.
        return error.contains("cn.m4399.operate") || error.contains("cn.m4399.recharge");
    }

}
