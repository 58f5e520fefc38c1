/*
 * Prints an exception's stack trace, then returns a new StringBuilder that starts with the given
 * prefix.
 */
package com.nortevex.ble.scanner;

public final class ExceptionLogBuilderUtil {
    public static StringBuilder printStackTraceAndStart(Exception e, String prefix) {
        e.printStackTrace();
        return new StringBuilder().append(prefix);
    }
}
