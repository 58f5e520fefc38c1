/*
 * Adds a timeout field to a SimpleRequest, set through a chained timeout() call that returns the
 * request.
 */
package com.nortevex.ble.core;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A request that fails with STATUS_TIMEOUT when it has not ended within its timeout.
 */
public class TimeoutableRequest extends SimpleRequest {
    /**
     * Stays 0 until timeout() sets it.
     */
    long timeout;

    TimeoutableRequest(Type type) {
        super(type);
    }

    TimeoutableRequest(Type type, BluetoothGattCharacteristic characteristic) {
        super(type, characteristic);
    }

    public TimeoutableRequest timeout(long timeout) {
        this.timeout = timeout;
        return this;
    }
}
