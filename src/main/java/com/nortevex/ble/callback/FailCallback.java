/*
 * Receives the device and the failure status when a request ends unsuccessfully.
 */
package com.nortevex.ble.callback;

import android.bluetooth.BluetoothDevice;

public interface FailCallback {
    void onRequestFailed(BluetoothDevice device, int status);
}
