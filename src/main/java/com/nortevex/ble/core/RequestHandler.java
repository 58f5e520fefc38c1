/*
 * Declares the single call through which a request is handed over to be run.
 */
package com.nortevex.ble.core;

/**
 * Runs requests; the BleManager a request belongs to is its handler.
 */
public interface RequestHandler {
    void enqueue(Request request);
}
