/*
 * Records the connected device's MAC and name on the shared SdkSession and in preferences, and
 * reads the stored values back.
 */
package ble.session;

import android.text.TextUtils;

import com.nortevex.ble.utils.PreferencesUtils;
import com.nortevex.nortevex_sdk.SdkSession;

import tools.BleWriter;

public class CurrentDevicePrefs {

    public static void saveCurrentDevice(String deviceMac, String deviceName) {
        // The MAC is passed through BleWriter.convertMac only when both values are non-empty;
        // otherwise null or empty values are stored unchanged.
        if (!TextUtils.isEmpty(deviceMac) && !TextUtils.isEmpty(deviceName)) {
            if (!TextUtils.isEmpty(deviceName) && deviceName.toUpperCase().startsWith("")) {
                deviceMac = TextUtils.isEmpty(deviceMac) ? "" : BleWriter.convertMac(deviceMac);
                deviceName = TextUtils.isEmpty(deviceName) ? "" : deviceName.contains("") ? deviceName.replace("", "") : deviceName;
            }
        }
        // The session fields and the preference keys are written together, so the in-memory and
        // persisted copies agree.
        SdkSession session = SdkSession.SingletonHolder.instance;
        session.deviceMac = deviceMac;
        PreferencesUtils.putString(session.context, "CURRENT_CONNECT_DEVICE_MAC", deviceMac);
        session.deviceName = deviceName;
        PreferencesUtils.putString(session.context, "CURRENT_CONNECT_DEVICE_NAME", deviceName);
    }

    public static String getCurrentDeviceMac() {
        // Returns an empty string when nothing has been saved.
        return PreferencesUtils.getString(SdkSession.SingletonHolder.instance.context, "CURRENT_CONNECT_DEVICE_MAC", "");
    }

    public static String getCurrentDeviceName() {
        return PreferencesUtils.getString(SdkSession.SingletonHolder.instance.context, "CURRENT_CONNECT_DEVICE_NAME", "");
    }
}
