/*
 * Reports whether a service with the given fully qualified class name appears in the
 * running-services list from ActivityManager; since Android 8, that list holds only the caller's
 * own services.
 */
package tools;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ServiceChecker {
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) return false;
        for (ActivityManager.RunningServiceInfo service : services) {
            // The class name must match exactly, package and case included.
            if (service.service.getClassName().equals(className)) return true;
        }
        return false;
    }
}
