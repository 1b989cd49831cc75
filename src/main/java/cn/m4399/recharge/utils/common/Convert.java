package cn.m4399.recharge.utils.common;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.nio.charset.Charset;
import java.util.regex.Pattern;

/**
 * Conversions and checks on strings.
 */
public class Convert {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static int toInt(String s, int def) {
        try {
            // A null or non-numeric s gives def, because the NullPointerException from trim is
            // caught too.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static long toLong(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static boolean matches(String regex, String s) {
        // The whole string must match, not just part of it.
        return s != null && Pattern.matches(regex, s);
    }

    /**
     * @return s with every match of regex removed
     */
    public static String stripMatches(String regex, String s) {
        // regex is a regular expression, not literal text.
        return s == null ? "" : s.replaceAll(regex, "");
    }

    public static int getByteLength(String s) {
        // Counts GBK bytes: a Chinese character is 2 and ASCII is 1, so "充值a" gives 5.
        return s == null ? 0 : s.getBytes(Charset.forName("GBK")).length;
    }

    public static int[] splitToInts(String s, String sep) {
        // sep is a regex, and a null s throws. For example "1,,3" with "," gives [1, 0, 3], since
        // empty or bad parts become 0 and trailing empties are dropped.
        String[] parts = s.split(sep);
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = toInt(parts[i], 0);
        }
        return values;
    }

    /**
     * @return the index of value in array, -1 when absent
     */
    public static int indexOf(String value, String[] array) {
        for (int i = 0; array != null && i < array.length; i++) {
            // A null element throws; a null array gives -1.
            if (array[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param allowList items and ranges, like "10,20-50"
     */
    public static boolean isAllowed(String value, String allowList) {
        if (isEmpty(allowList)) {
            return false;
        }
        // A non-numeric value becomes -1. Ranges trim their bounds, but single items are compared
        // as text with value untrimmed. For example, with "10,20-50", "30" and "10" pass and "15"
        // does not.
        int money = toInt(value, -1);
        for (String item : allowList.split(",")) {
            String[] range = item.split("-");
            if (range.length == 2) {
                if (money >= toInt(range[0], 0) && money <= toInt(range[1], -1)) {
                    return true;
                }
            } else if (item.trim().equals(value)) {
                return true;
            }
        }
        return false;
    }

    public static CharSequence formatText(String text) {
        return text == null ? "" : Html.fromHtml(text);
    }

    /**
     * Formats value into format, the value carrying the given styles.
     */
    public static SpannableStringBuilder formatSpan(String value, String format, CharacterStyle... styles) {
        String text = String.format(format, value);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // Only the first occurrence of value is styled; if it does not appear in the formatted
        // text, nothing is.
        int start = text.indexOf(value);
        if (start >= 0) {
            for (CharacterStyle style : styles) {
                // wrap gives each span its own instance, because one style object can be attached
                // only once per text.
                builder.setSpan(CharacterStyle.wrap(style), start, start + value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }
}
