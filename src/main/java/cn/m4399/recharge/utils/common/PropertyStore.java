package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * A named key/value store of the application.
 */
public class PropertyStore {

    private final SharedPreferences prefs;

    public PropertyStore(Context context, String name) {
        // Private mode, so only this application reads the file.
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getProperty(String key, String def) {
        return prefs.getString(key, def);
    }

    public int getIntProperty(String key, int def) {
        // Ints are stored as strings, so a missing or non-numeric value gives def.
        return Convert.toInt(prefs.getString(key, null), def);
    }

    public void setProperty(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void setProperties(HashMap<String, String> properties) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            // A null value removes the key.
            editor.putString(entry.getKey(), entry.getValue());
        }
        // One apply writes all entries together, in the background.
        editor.apply();
    }
}
