/*
 * Returns a new StringBuilder already holding the given text.
 */
package com.nortevex.ble.core;

/**
 * Starts a log line.
 */
public class LogStringBuilder {
    public static StringBuilder create(String start) {
        return new StringBuilder(start);
    }
}
