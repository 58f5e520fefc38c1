/*
 * Called when a request is enqueued without a manager to run it.
 */
package com.nortevex.ble.callback;

public interface InvalidRequestCallback {
    void onInvalidRequest();
}
