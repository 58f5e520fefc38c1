/*
 * Time helpers: a fixed SDK locale, the zone offset in browser form, and a bounded duration in
 * seconds.
 */
package com.zennotec.analytics.common.utils;

import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {
    public static final Locale SDK_LOCALE = Locale.CHINA;
    private static final long MAX_DURATION = 24 * 60 * 60 * 1000L;

    /** Minutes west of UTC, as the browser's getTimezoneOffset gives them. */
    public static Integer getZoneOffset() {
        try {
            // Example: at UTC+8 the offset is 28,800,000 ms, giving -480. The offset is taken at
            // the current instant, so it includes daylight saving.
            return -TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 1000);
        } catch (Exception e) {
            return null;
        }
    }

    /** Seconds from start to end, to 3 decimals; 0 when negative or above a day. */
    public static float duration(long startMillis, long endMillis) {
        long duration = endMillis - startMillis;
        if (duration < 0 || duration > MAX_DURATION) return 0;
        // Example: 1,500 ms gives 1.5, while a span over 86,400,000 ms gives 0.
        return duration / 1000f;
    }
}
