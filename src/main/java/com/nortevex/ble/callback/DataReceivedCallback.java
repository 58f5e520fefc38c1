/*
 * Receives each notification value, wrapped in Data, for a registered listener or an awaited
 * notification.
 */
package com.nortevex.ble.callback;

import android.bluetooth.BluetoothDevice;

import com.nortevex.ble.data.Data;

public interface DataReceivedCallback {
    void onDataReceived(BluetoothDevice device, Data data);
}
