/*
 * Decides from the stored host system version and the current device name whether the device is
 * supported, returning 1 for yes and 0 for no.
 */
package ble.session;

import android.text.TextUtils;

import com.nortevex.ble.utils.PreferencesUtils;
import com.nortevex.nortevex_sdk.SdkSession;

import ble.device.DeviceTypeUtil;

public class VersionChecker {

    public String systemVersion;

    public static class VersionCheckerHolder {
        public static final VersionChecker INSTANCE = new VersionChecker();
    }

    public String loadSystemVersion() {
        systemVersion = PreferencesUtils.getString(SdkSession.SingletonHolder.instance.context, "host_system_version", "");
        return systemVersion;
    }

    public int checkVersionSupported() {
        systemVersion = loadSystemVersion();
        // A missing stored version counts as supported.
        if (TextUtils.isEmpty(systemVersion)) {
            return 1;
        }

        String[] versions = systemVersion.split("\\.");
        long transitionVersion = 0;

        for (int i = 0; i < versions.length; i++) {
            transitionVersion += Integer.parseInt(versions[i]) * Math.pow(1000, versions.length - i - 1);
        }

        if (DeviceTypeUtil.isVersionCheckSkipped()) {
            return 1;
        } else if (DeviceTypeUtil.requiresVersionCheck(SdkSession.SingletonHolder.instance.deviceName)) {
            return transitionVersion >= 1000003016L ? 1 : 0;
        } else {
            return 1;
        }
    }
}
