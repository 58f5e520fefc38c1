/*
 * Lists one callback per step of a device connection. Only the failure and disconnect calls also
 * pass an int reason.
 */
package com.nortevex.ble.observer;

import android.bluetooth.BluetoothDevice;

public interface ConnectionObserver {
    void onDeviceConnecting(BluetoothDevice device);

    void onDeviceConnected(BluetoothDevice device);

    void onDeviceFailedToConnect(BluetoothDevice device, int reason);

    void onDeviceReady(BluetoothDevice device);

    void onDeviceDisconnecting(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothDevice device, int reason);
}
