/*
 * Receives the signal strength when a queued RSSI read completes successfully.
 */
package com.nortevex.ble.callback;

import android.bluetooth.BluetoothDevice;

public interface RssiCallback {
    void onRssiRead(BluetoothDevice device, int rssi);
}
