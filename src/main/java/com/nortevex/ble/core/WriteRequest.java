/*
 * Carries the bytes for one characteristic request. before, done and fail are overridden only to
 * return WriteRequest, so chained calls keep this type.
 */
package com.nortevex.ble.core;

import android.bluetooth.BluetoothGattCharacteristic;

import com.nortevex.ble.callback.BeforeCallback;
import com.nortevex.ble.callback.FailCallback;
import com.nortevex.ble.callback.SuccessCallback;

/**
 * Writes a value to a characteristic, or enables its notifications (type ENABLE_NOTIFICATIONS).
 */
public class WriteRequest extends SimpleRequest implements Operation {
    /**
     * Holds the caller's array reference without copying it, so later changes to that array show
     * through.
     */
    final byte[] data;

    WriteRequest(Type type, BluetoothGattCharacteristic characteristic, byte[] data) {
        super(type, characteristic);
        this.data = data;
    }

    @Override
    public WriteRequest before(BeforeCallback callback) {
        super.before(callback);
        return this;
    }

    @Override
    public WriteRequest done(SuccessCallback callback) {
        super.done(callback);
        return this;
    }

    @Override
    public WriteRequest fail(FailCallback callback) {
        super.fail(callback);
        return this;
    }
}
