/*
 * Reads and writes one private SharedPreferences file named after the host package. Every call
 * looks the file up again from the given context. Writes go through apply, which returns before
 * the data reaches disk.
 */
package com.nortevex.ble.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's SharedPreferences file.
 */
public class PreferencesUtils {
    private static SharedPreferences preferences(Context context) {
        // The suffix keeps this file apart from the host app's own preferences for the same
        // package.
        return context.getSharedPreferences(context.getPackageName() + "_nortevex_sdk", Context.MODE_PRIVATE);
    }

    /** Null when the key is absent. */
    public static String getString(Context context, String key) {
        // Passes null as the default, so an absent key returns null rather than an empty string.
        return getString(context, key, null);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply writes to disk later, but a read made right after this call already sees the new
        // value in memory.
        preferences(context).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }
}
