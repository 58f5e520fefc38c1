/*
 * Reads the device's Android id from secure settings unless the SDK config disables it.
 */
package com.zennotec.analytics.common.utils;

import android.content.Context;
import android.provider.Settings;

import com.zennotec.analytics.HinaConfig;
import com.zennotec.analytics.HinaContext;

public class AndroidIdUtils {
    /** The Android id, or "" when the config disables it. */
    public static String getIdentifier(Context context) {
        HinaConfig config = HinaContext.getInstance().getHinaConfig();
        // When no config is set yet, the id is still read.
        if (config != null && config.isDisableAndroidId()) return "";
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            // A failure gives empty text, the same as the disabled case, so callers cannot tell
            // the two apart.
            return "";
        }
    }
}
