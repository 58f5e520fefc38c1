/*
 * Classifies the active network for event properties and helps the uploader follow HTTP redirects.
 * networkType asks ConnectivityManager for the active network's transports, treats Wi-Fi and
 * Ethernet alike, and maps a cellular data type to a generation label. Any failure or unknown case
 * yields the text NULL. needRedirects and getLocation let a caller detect a redirect status and
 * get the absolute URL to retry.
 */
package com.zennotec.analytics.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {
    /** "WIFI", "2G", "3G", "4G", "5G", or "NULL" when there is no network or its kind is unknown. */
    public static String networkType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            // With no active network the capabilities are null.
            if (capabilities == null) return "NULL";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return "WIFI";
            }
            // A network whose transports do not include cellular counts as unknown.
            if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "NULL";
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDataNetworkType needs the phone state permission. Without it a SecurityException
            // lands in the catch and gives NULL.
            return mobileType(telephony.getDataNetworkType());
        } catch (Exception e) {
            return "NULL";
        }
    }

    private static String mobileType(int type) {
        // Example: LTE maps to 4G and NR to 5G; any type not listed, including the unknown type,
        // gives NULL.
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "NULL";
        }
    }

    public static boolean needRedirects(int code) {
        // Only these five statuses count as redirects; for example, 304 and 300 return false.
        return code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
    }

    /** The Location header, resolved against baseUrl; null when there is none. */
    public static String getLocation(HttpURLConnection connection, String baseUrl) {
        String location = connection.getHeaderField("Location");
        if (location == null || location.isEmpty()) return null;
        try {
            // A relative location such as /c keeps the base's scheme and host and replaces its
            // whole path, and c replaces only the base path's last segment. An absolute location
            // is used as it is.
            return new URL(new URL(baseUrl), location).toString();
        } catch (Exception e) {
            return null;
        }
    }
}
