/*
 * Holds one eagerly created instance and reports the current device's MAC as stored in
 * CurrentDevicePrefs.
 */
package com.nortevex.ble;

import ble.session.CurrentDevicePrefs;

/**
 * The BLE side of the SDK.
 */
public class NortevexSDKBLE {
    private static final NortevexSDKBLE INSTANCE = new NortevexSDKBLE();

    public static NortevexSDKBLE getInstance() {
        return INSTANCE;
    }

    /** The normal (non-DFU) MAC of the current device. */
    public String getMac() {
        return CurrentDevicePrefs.getCurrentDeviceMac();
    }
}
