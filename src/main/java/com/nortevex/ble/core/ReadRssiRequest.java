/*
 * Holds the optional callback that receives the RSSI when the read succeeds; a failure reaches
 * only the fail callback.
 */
package com.nortevex.ble.core;

import com.nortevex.ble.callback.RssiCallback;

public class ReadRssiRequest extends SimpleRequest implements Operation {
    RssiCallback valueCallback;

    ReadRssiRequest() {
        super(Type.READ_RSSI);
    }

    public ReadRssiRequest with(RssiCallback callback) {
        this.valueCallback = callback;
        return this;
    }
}
