package cn.m4399.recharge.utils.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time formatting.
 */
public class TimeUtils {

    /**
     * @param seconds seconds since the epoch
     * @return the date as yyyy-MM-dd
     */
    public static String formatDate(long seconds) {
        // Seconds are scaled to the milliseconds Date takes, so 86400 is one day after the epoch.
        // The date follows the JVM's default time zone. A new formatter is made on each call, so
        // concurrent calls share no SimpleDateFormat state.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(seconds * 1000));
    }
}
