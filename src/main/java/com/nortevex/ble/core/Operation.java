package com.nortevex.ble.core;

/**
 * A request that can be put into a RequestQueue or used as a trigger.
 */
public interface Operation {
}
