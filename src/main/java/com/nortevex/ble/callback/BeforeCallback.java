/*
 * Receives the device when a queued request starts, before its GATT operation is issued.
 */
package com.nortevex.ble.callback;

import android.bluetooth.BluetoothDevice;

public interface BeforeCallback {
    void onRequestStarted(BluetoothDevice device);
}
