/*
 * Holds one DataReceivedCallback. Each call to with() replaces it and returns this for chaining.
 */
package com.nortevex.ble.core;

import com.nortevex.ble.callback.DataReceivedCallback;

/**
 * Receives every notification of one characteristic.
 */
public class ValueChangedCallback {
    DataReceivedCallback valueCallback;

    public ValueChangedCallback with(DataReceivedCallback callback) {
        this.valueCallback = callback;
        return this;
    }
}
