/*
 * Names the app's main process from its application info, and the current process from the
 * platform.
 */
package com.zennotec.analytics.common.utils;

import android.app.Application;
import android.content.Context;

public class ProcessUtils {
    public static String getMainProcessName(Context context) {
        String name = context.getApplicationInfo().processName;
        return name != null ? name : context.getPackageName();
    }

    public static String getCurrentProcessName() {
        // Application.getProcessName exists only on API 28 and later.
        return Application.getProcessName();
    }
}
