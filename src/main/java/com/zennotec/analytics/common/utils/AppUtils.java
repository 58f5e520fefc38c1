/*
 * Reads app facts from the context and package manager. When a lookup fails it returns empty text
 * or 0 instead of throwing.
 */
package com.zennotec.analytics.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

public class AppUtils {
    public static String getProcessName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // Falls back to the package name when the application info sets no process name.
        return info.processName != null ? info.processName : context.getPackageName();
    }

    public static String getAppName(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static long getAppVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        // getLongVersionCode combines the major and minor version codes into one long.
        return info == null ? 0 : info.getLongVersionCode();
    }

    /**
     * Flags 0 ask for the basic package info only. Both version getters call this separately, so
     * each does its own lookup.
     */
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
