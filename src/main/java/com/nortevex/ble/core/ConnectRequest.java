/*
 * Carries the device and the autoConnect flag that BleManager passes to connectGatt. The overrides
 * only narrow the return types for chaining.
 */
package com.nortevex.ble.core;

import android.bluetooth.BluetoothDevice;

import com.nortevex.ble.callback.SuccessCallback;

/**
 * Connects, discovers the services and initializes the device; it succeeds when the device is
 * ready.
 */
public class ConnectRequest extends TimeoutableRequest {
    final BluetoothDevice device;
    boolean autoConnect;

    ConnectRequest(BluetoothDevice device) {
        super(Type.CONNECT);
        this.device = device;
    }

    @Override
    public ConnectRequest timeout(long timeout) {
        super.timeout(timeout);
        return this;
    }

    @Override
    public ConnectRequest done(SuccessCallback callback) {
        super.done(callback);
        return this;
    }

    public ConnectRequest useAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
        return this;
    }
}
