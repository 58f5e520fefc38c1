/*
 * Reports device facts from Build constants and display metrics, and probes by reflection for a
 * HarmonyOS version. Only the probe can fail, and on failure it gives empty text.
 */
package com.zennotec.analytics.common.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.lang.reflect.Method;

public class DeviceUtils {
    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** Width and height of the screen in pixels. */
    public static int[] getDeviceSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080 by 2400 pixel portrait screen gives {1080, 2400}.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /** The HarmonyOS version, or "" on Android. */
    public static String getHarmonyOsVersion() {
        try {
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            // getOsBrand is called as a static method, so the receiver passed to invoke is
            // ignored. A missing class or method lands in the catch and gives empty text.
            Object osBrand = buildEx.getMethod("getOsBrand").invoke(buildEx);
            if (!"harmony".equalsIgnoreCase(String.valueOf(osBrand))) return "";
            // SystemProperties is a hidden platform class, reached only by reflection; its static
            // get returns the property as text.
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method get = properties.getMethod("get", String.class);
            return String.valueOf(get.invoke(properties, "hw_sc.build.platform.version"));
        } catch (Exception e) {
            return "";
        }
    }
}
