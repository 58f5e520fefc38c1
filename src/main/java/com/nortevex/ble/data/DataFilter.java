package com.nortevex.ble.data;

/**
 * Decides whether a notification is filtered out before it reaches a waiting request.
 */
public interface DataFilter {
    /** @return true to drop the packet, false to let it through */
    boolean filter(byte[] data);
}
