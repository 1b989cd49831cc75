/*
 * Keeps flags and counters for the floating ball as string properties in SdkContext, each key
 * prefixed with keyPrefix. Booleans are stored as "true"/"false" and parsed on read: click and
 * drag default to false, and first start defaults to true. canShowClickClock and
 * incrementClickClock share a counter keyed by the current date.
 */
package cn.m4399.operate.ui.widget.ball;

import java.util.Calendar;

import cn.m4399.operate.config.SdkContext;

public class BallPrefs {

    /**
     * Every key is built from this prefix, so after setKeyPrefix all later reads and writes use a
     * separate set of values.
     */
    private String keyPrefix;

    public BallPrefs(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    public void setKeyPrefix(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    public void setClickBallDone() {
        SdkContext.getInstance().setProperty(keyPrefix + "CLICK_BALL", "true");
    }

    public boolean isClickBallDone() {
        return Boolean.parseBoolean(SdkContext.getInstance().
                get(keyPrefix + "CLICK_BALL", "false"));
    }

    public void setDragBallDone() {
        SdkContext.getInstance().setProperty(keyPrefix + "DRAG_BALL", "true");
    }

    public boolean isDragBallDone() {
        return Boolean.parseBoolean(SdkContext.getInstance().
                get(keyPrefix + "DRAG_BALL", "false"));
    }

    public void resetFirstStart() {
        SdkContext.getInstance().setProperty(keyPrefix + "FIST_START", "false");
    }

    public boolean isFirstStart() {
        return Boolean.parseBoolean(SdkContext.getInstance().
                get(keyPrefix + "FIST_START", "true"));
    }

    public void saveInt(String key, int value) {
        SdkContext.getInstance().setProperty(keyPrefix + "-" + key, "" + value);
    }

    /**
     * Returns -1 when the key has never been saved.
     */
    public Integer readInt(String key) {
        return Integer.parseInt(SdkContext.getInstance().
                get(keyPrefix + "-" + key, "-1"));
    }

    /**
     * The key includes year, zero-based Calendar month and day, so the count restarts each day.
     * This returns true until incrementClickClock has run three times that day.
     */
    public boolean canShowClickClock() {
        Calendar cl = Calendar.getInstance();
        String key = cl.get(Calendar.YEAR) + "-" + cl.get(Calendar.MONTH)
                + "-" + cl.get(Calendar.DAY_OF_MONTH);
        return Integer.parseInt(SdkContext.getInstance().
                get(keyPrefix + "CLICK_CLOCK_SATE" + key, "0")) < 3;
    }

    /**
     * Reads today's count (0 if absent), adds one and stores it back under the same date key.
     */
    public void incrementClickClock() {
        Calendar cl = Calendar.getInstance();
        String key = cl.get(Calendar.YEAR) + "-" + cl.get(Calendar.MONTH)
                + "-" + cl.get(Calendar.DAY_OF_MONTH);
        int state = Integer.parseInt(SdkContext.getInstance().
                get(keyPrefix + "CLICK_CLOCK_SATE" + key, "0"));
        state++;

        SdkContext.getInstance().setProperty(
                keyPrefix + "CLICK_CLOCK_SATE" + key,
                state + "");
    }
}
