/*
 * Callback contract for a Bluetooth LE link: an initialize hook, connection lifecycle events for
 * each BluetoothDevice with integer codes on disconnect and failed connection, RSSI readings, and
 * each received Data.
 */
package com.nortevex.ble.core;

import android.bluetooth.BluetoothDevice;

import com.nortevex.ble.data.Data;

public interface NortevexConnectAndDataCallBack {
    void initialize();

    void onDeviceConnected(BluetoothDevice device);

    void onDeviceConnecting(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothDevice device, int error);

    void onDeviceDisconnecting(BluetoothDevice device);

    void onDeviceFailedToConnect(BluetoothDevice device, int reason);

    void onDeviceReady(BluetoothDevice device);

    void onRssiRead(BluetoothDevice device, int rssi);
    void onDataReceived(BluetoothDevice device, Data data);

}
