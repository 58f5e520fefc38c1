/*
 * Called once, with the device, when a request completes successfully.
 */
package com.nortevex.ble.callback;

import android.bluetooth.BluetoothDevice;

public interface SuccessCallback {
    void onRequestCompleted(BluetoothDevice device);
}
