/*
 * Decides whether the app holds every Bluetooth runtime permission needed on the running Android
 * version.
 */
package ble.session;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionChecker {

    public static class PermissionCheckerHolder {
        public static final PermissionChecker INSTANCE = new PermissionChecker();
    }

    public boolean hasBluetoothPermissions(Context context) {
        String[] requiredPermissions = getRequiredPermissions();
        // Before Android 6.0, permissions are granted at install time, so the check always passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // The first missing permission ends the check with false.
        for (String permission : requiredPermissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static String[] getRequiredPermissions() {
        // Before Android 12, Bluetooth use needs the legacy Bluetooth permissions plus location.
        // From 12 on, the newer scan, advertise and connect permissions replace them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        } else {
            return new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        }
    }
}
