/*
 * Gathers device facts for the SDK. The constructor reads the screen size and build fields, and
 * load() then applies an optional JSON override for model and version from external storage, reads
 * the stored udid, and fetches the device ID, IMSI and phone number through AppUtil. Until load
 * runs, those identifier getters return their initial empty strings. setUdid writes a changed
 * value back to SdkContext, so a later load reads the same udid.
 */
package cn.m4399.operate.user;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.m4399.operate.config.SdkContext;
import cn.m4399.recharge.utils.common.AppUtil;
import cn.m4399.recharge.utils.common.Logger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息
 * 
 */
public class DeviceInfo {

    /**
     * Identifier fields start as empty strings so the getters return "" rather than null before
     * load.
     */
    private String deviceId = "";
    private int width;
    private int height;
    private String model;
    private String modelVersion;
    private String systemVersion;
    private String sdkVersion;
    private String imsi = "";
    private String phone = "";
    private String udid = "";

    public DeviceInfo() {
        SdkContext context = SdkContext.getInstance();
        DisplayMetrics metrics = AppUtil.getDisplayMetrics(context.getAppContext());
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        model = android.os.Build.MODEL;
        // Only readModelFile can give this a non-empty value.
        modelVersion = "";
        systemVersion = android.os.Build.VERSION.RELEASE;
        sdkVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);
    }

    public void load() {
        readModelFile();
        // The fallback is null, so after load udid is null when nothing was stored, replacing the
        // initial "".
        udid = SdkContext.getInstance().get("udid", null);
        Context context = SdkContext.getInstance().getAppContext();
        deviceId = AppUtil.getDeviceId(context);
        imsi = AppUtil.getImsi(context);
        phone = AppUtil.getPhoneNumber(context);
    }

    public String getNetwork() {
        // Asked for afresh on every call rather than cached.
        return AppUtil.getNetwork(SdkContext.getInstance().getAppContext());
    }

    public String getId() {
        return deviceId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getModel() {
        return model;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public String getImsi() {
        return imsi;
    }

    public String getPhone() {
        return phone;
    }

    public final String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        // TextUtils.equals treats two nulls as equal, so an unchanged value causes no write to
        // SdkContext.
        if (!TextUtils.equals(this.udid, udid)) {
            this.udid = udid;
            SdkContext.getInstance().setProperty("udid", udid);
        }
    }

    public static String getPlatform() {
        return "Android";
    }

    public void readModelFile() {
        Reader reader = null;
        FileReader fileReader = null;
        try {
            StringBuilder sb = new StringBuilder(1024);
            // When the file is missing, only a log line results, and the model and modelVersion
            // fields keep their current values.
            fileReader = new FileReader("/mnt/sdcard/model.json");
            reader = new BufferedReader(fileReader, 1024);

            int c = 0;
            while ((c = reader.read()) != -1) {
                // Every space character is dropped, including ones inside JSON string values, so a
                // model "Mi 6" is read back as "Mi6".
                if (!Character.isSpaceChar(c)) {
                    sb.append((char) c);
                }
            }
            JSONObject model = new JSONObject(sb.toString());
            // The model falls back to the current value (the build model set in the constructor),
            // while the version falls back to "".
            this.model = model.optString("model", this.model);
            this.modelVersion = model.optString("version", "");
        } catch (FileNotFoundException e) {
            Logger.info("/mnt/sdcard/model.json not exists...");
        } catch (IOException e) {
            Logger.info("Error occurred when read /mnt/sdcard/model.json");
        } catch (JSONException e) {
            Logger.info("Format json error...");
        } finally {
            // Each close has its own try, so a failure closing the buffered reader still lets the
            // file reader be closed.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public String toString() {
        // Includes getNetwork(), so each toString call queries the network state.
        return "DeviceInfo{"
                + "id='" + deviceId + '\''
                + ", width=" + width
                + ", height=" + height
                + ", model='" + model + '\''
                + ", modelVersion='" + modelVersion + '\''
                + ", systemVersion='" + systemVersion + '\''
                + ", sdkVersion='" + sdkVersion + '\''
                + ", imsi='" + imsi + '\''
                + ", phone='" + phone + '\''
                + ", udid='" + udid + '\''
                + ", network='" + getNetwork() + '\''
                + '}';
    }
}
