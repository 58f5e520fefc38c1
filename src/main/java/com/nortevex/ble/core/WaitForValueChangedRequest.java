/*
 * Builds a WAIT_FOR_NOTIFICATION request for one characteristic. Filter, trigger, callback and
 * timeout are set by chained calls that each return this. The fields stay package-visible for the
 * code that runs the wait.
 */
package com.nortevex.ble.core;

import android.bluetooth.BluetoothGattCharacteristic;

import com.nortevex.ble.callback.DataReceivedCallback;
import com.nortevex.ble.data.DataFilter;

/**
 * Waits for the next notification of a characteristic that the filter lets through. The trigger
 * runs once the wait has begun.
 */
public class WaitForValueChangedRequest extends TimeoutableRequest {
    DataFilter filter;
    /**
     * Stored as a Request through a cast, so an Operation that is not a Request fails in trigger()
     * with ClassCastException.
     */
    Request trigger;
    DataReceivedCallback valueCallback;

    WaitForValueChangedRequest(BluetoothGattCharacteristic characteristic) {
        super(Type.WAIT_FOR_NOTIFICATION, characteristic);
    }

    @Override
    public WaitForValueChangedRequest timeout(long timeout) {
        super.timeout(timeout);
        return this;
    }

    public WaitForValueChangedRequest filter(DataFilter filter) {
        this.filter = filter;
        return this;
    }

    public WaitForValueChangedRequest trigger(Operation trigger) {
        this.trigger = (Request) trigger;
        return this;
    }

    public WaitForValueChangedRequest with(DataReceivedCallback callback) {
        this.valueCallback = callback;
        return this;
    }
}
