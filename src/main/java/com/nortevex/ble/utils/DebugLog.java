/*
 * Thin wrappers over android.util.Log. The one-argument forms use a fixed tag; the two-argument
 * error form takes the caller's tag.
 */
package com.nortevex.ble.utils;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "NortevexSDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
