/*
 * Checks the current SDK config on every log call, so enabling the log at runtime takes effect at
 * once. With no config yet, nothing prints.
 */
package com.zennotec.analytics.common.utils;

import android.util.Log;

import com.zennotec.analytics.HinaConfig;
import com.zennotec.analytics.HinaContext;

/**
 * The SDK's log; it prints only when the config enables the log.
 */
public class LogUtils {
    private static final String TAG = "HinaCloudSDK";

    private static boolean enabled() {
        HinaConfig config = HinaContext.getInstance().getHinaConfig();
        return config != null && config.isEnableLog();
    }

    public static void i(String tag, String message) {
        if (enabled()) Log.i(tag, message);
    }

    public static void i(String tag, String message, Throwable throwable) {
        if (enabled()) Log.i(tag, message, throwable);
    }

    public static void printStackTrace(Throwable throwable) {
        // Stack traces go to the fixed SDK tag at error level with an empty message, ignoring any
        // caller's tag.
        if (enabled()) Log.e(TAG, "", throwable);
    }
}
