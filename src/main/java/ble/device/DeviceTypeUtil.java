/*
 * Maps an advertised device name to a model by a case-insensitive substring search over MODELS. It
 * then answers the SDK's per-model questions from that model: the numeric type, the model name,
 * whether a scan result is shown, and which firmware and startup rules apply. Every lookup goes
 * through findModel, so adding a model means adding its row there and, where needed, a case in
 * getDeviceType.
 */
package ble.device;

import android.content.Context;
import android.text.TextUtils;

import com.nortevex.ble.core.base.NortevexDeviceType;

import ble.session.CurrentDevicePrefs;
import ble.session.VersionChecker;

/**
 * What the SDK derives from a device's name: its family, model and firmware rules.
 */
public class DeviceTypeUtil {
    /** Models, each with the names (normal and DFU) that belong to it. */
    private static final String[][] MODELS = {
            {NortevexDeviceType.BLE_DEVICE_TER011, NortevexDeviceType.BLE_DEVICE_TER011_DFU},
            {NortevexDeviceType.BLE_DEVICE_TER012, NortevexDeviceType.BLE_DEVICE_TER012_DFU},
            {NortevexDeviceType.BLE_DEVICE_TER030, NortevexDeviceType.BLE_DEVICE_TER030_DFU},
            {NortevexDeviceType.BLE_DEVICE_EP_3, NortevexDeviceType.BLE_DEVICE_EP_3_DFU},
            {NortevexDeviceType.BLE_DEVICE_TER010, NortevexDeviceType.BLE_DEVICE_TER010_LLX},
            {NortevexDeviceType.BLE_DEVICE_TFEM},
            {NortevexDeviceType.BLE_DEVICE_TTR},
    };

    /** The model whose name or DFU name the device name contains, or null. */
    private static String findModel(String deviceName) {
        if (TextUtils.isEmpty(deviceName)) return null;
        // Only the name is upper-cased; the aliases are compared as stored.
        String name = deviceName.toUpperCase();
        // Rows are tried in order and the first alias contained in the name wins. The row's first
        // entry is returned, so a DFU name reports its normal model.
        for (String[] model : MODELS) {
            for (String alias : model) {
                if (name.contains(alias)) return model[0];
            }
        }
        return null;
    }

    /**
     * 2 single-channel TER010, 3 single-lead patches (TER011, TER012, EP-3), 4 three-channel
     * TER030, -1 anything else.
     */
    public static int getDeviceType(String deviceName) {
        String model = findModel(deviceName);
        if (model == null) return -1;
        // Models that MODELS knows but this switch does not list, such as TFEM and TTR, fall
        // through to -1.
        switch (model) {
            case NortevexDeviceType.BLE_DEVICE_TER010:
                return 2;
            case NortevexDeviceType.BLE_DEVICE_TER011:
            case NortevexDeviceType.BLE_DEVICE_TER012:
            case NortevexDeviceType.BLE_DEVICE_EP_3:
                return 3;
            case NortevexDeviceType.BLE_DEVICE_TER030:
                return 4;
            default:
                return -1;
        }
    }

    /** EP-3 sends its realtime ECG in long blocks (500 samples), the others in 8-sample frames. */
    public static boolean isHighRate(String deviceName) {
        return NortevexDeviceType.BLE_DEVICE_EP_3.equals(findModel(deviceName));
    }

    /** The model name, e.g. TER012 for "TER012-0001" or "DFU012-0001". */
    public static String getDeviceModel(String deviceName) {
        String model = findModel(deviceName);
        // A null or empty name returns null. An unknown name falls back to the text before the
        // first hyphen, so "ABC-7" gives "ABC".
        if (model != null || TextUtils.isEmpty(deviceName)) return model;
        return deviceName.split("-")[0];
    }

    /** The type shown for a scanned device, or null when the SDK does not support it. */
    public static String resolve(Context context, int itemNo, String deviceName) {
        // Only the name decides the result. TFEM and TTR have type -1, so they resolve to null
        // even though findModel recognises them.
        return getDeviceType(deviceName) > 0 ? getDeviceModel(deviceName) : null;
    }

    /** TER012 hosts support the new data protocol only from firmware 1.0.3.16. */
    public static boolean requiresVersionCheck(String deviceName) {
        return NortevexDeviceType.BLE_DEVICE_TER012.equals(findModel(deviceName));
    }

    /** EP-3 hosts always use the new data protocol. */
    public static boolean isVersionCheckSkipped() {
        // Uses the current device's stored name instead of taking one as an argument.
        return NortevexDeviceType.BLE_DEVICE_EP_3.equals(findModel(CurrentDevicePrefs.getCurrentDeviceName()));
    }

    /** EP-3 hosts report their business status before collecting starts. */
    public static boolean isDeviceNeedReadBeforeStart(String deviceName) {
        return NortevexDeviceType.BLE_DEVICE_EP_3.equals(findModel(deviceName));
    }

    /** The connected host runs the new data protocol. */
    public static boolean isNewVersion() {
        // True only when checkVersionSupported returns 1.
        return VersionChecker.VersionCheckerHolder.INSTANCE.checkVersionSupported() == 1;
    }
}
