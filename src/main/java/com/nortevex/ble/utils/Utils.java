/*
 * Two separate location checks: one reads the secure location_mode setting, the other asks
 * LocationManager about the GPS and network providers.
 */
package com.nortevex.ble.utils;

import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

public class Utils {
    /** The system location mode is not off. */
    public static boolean isLocationEnabled(Context context) {
        // A missing setting falls back to LOCATION_MODE_OFF, so the method then returns false.
        return Settings.Secure.getInt(context.getContentResolver(), "location_mode",
                Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    }

    /** The GPS or the network location provider is on. */
    public static boolean isLocServiceEnable(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A null LocationManager counts as disabled. Either provider being on is enough to return
        // true.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
