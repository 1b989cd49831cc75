package cn.m4399.operate.config;

import android.os.Environment;

import cn.m4399.recharge.utils.common.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The temp account of this device, kept in a file on the external storage so that every game of
 * the SDK sees the same one. suid "0" = answered with no temp user, "-1" = failed, ask again.
 */
public class LocalStore {
    private static final String KEY_SUID = "suid";
    private static final String KEY_PACKAGE_FLAG = "package_flag";

    private File storeFile;

    public LocalStore() {
        storeFile = new File(new File(Environment.getExternalStorageDirectory(), "ope_sdk"), "temp_account");
    }

    public String getSuid() {
        return load().getProperty(KEY_SUID, "");
    }

    public void setSuid(String suid) {
        Properties properties = load();
        properties.setProperty(KEY_SUID, suid == null ? "" : suid);
        save(properties);
    }

    public void setPackageFlag(boolean flag) {
        Properties properties = load();
        properties.setProperty(KEY_PACKAGE_FLAG, String.valueOf(flag));
        save(properties);
    }

    public boolean isPackageFlagSet() {
        return Boolean.parseBoolean(load().getProperty(KEY_PACKAGE_FLAG, "false"));
    }

    private Properties load() {
        Properties properties = new Properties();
        if (storeFile.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(storeFile);
                properties.load(in);
            } catch (IOException e) {
                Logger.e("Read temp account failed: %s", e.getMessage());
            } finally {
                close(in);
            }
        }
        return properties;
    }

    private void save(Properties properties) {
        OutputStream out = null;
        try {
            storeFile.getParentFile().mkdirs();
            out = new FileOutputStream(storeFile);
            properties.store(out, null);
        } catch (IOException e) {
            Logger.e("Save temp account failed: %s", e.getMessage());
        } finally {
            close(out);
        }
    }

    private void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
