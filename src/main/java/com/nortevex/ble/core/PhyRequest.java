/*
 * Carries the PHY arguments and a callback. BleManager calls the callback with the reported PHYs
 * only on GATT success, before the request finishes.
 */
package com.nortevex.ble.core;

import com.nortevex.ble.callback.FailCallback;
import com.nortevex.ble.callback.PhyCallback;

/**
 * Reads the PHY, or sets the preferred one (type SET_PREFERRED_PHY).
 */
public class PhyRequest extends SimpleRequest implements Operation {
    final int txPhy;
    final int rxPhy;
    final int phyOptions;
    PhyCallback valueCallback;

    /**
     * READ_PHY requests are built with zero arguments, which execute() never reads.
     */
    PhyRequest(Type type, int txPhy, int rxPhy, int phyOptions) {
        super(type);
        this.txPhy = txPhy;
        this.rxPhy = rxPhy;
        this.phyOptions = phyOptions;
    }

    @Override
    public PhyRequest fail(FailCallback callback) {
        super.fail(callback);
        return this;
    }

    public PhyRequest with(PhyCallback callback) {
        this.valueCallback = callback;
        return this;
    }
}
