/*
 * Compares both Build.MANUFACTURER and Build.BRAND against one name, ignoring case; either match
 * returns true.
 */
package com.nortevex.ble.utils;

import android.os.Build;

public class DeviceUtils {
    public static boolean isXiaomi() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER) || "Xiaomi".equalsIgnoreCase(Build.BRAND);
    }
}
