/*
 * Formats the current local time and parses the same "yyyy-MM-dd HH:mm:ss" pattern back to epoch
 * milliseconds, with a new formatter on each call.
 */
package com.nortevex.ble.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static String getCurTimeString() {
        return new SimpleDateFormat(PATTERN, Locale.US).format(new Date());
    }

    /** 0 for an empty or unreadable time. */
    public static long string2Milliseconds(String time) {
        // Null and empty both return 0, the same value as an unparseable string.
        if (TextUtils.isEmpty(time)) return 0;
        try {
            return new SimpleDateFormat(PATTERN, Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
