/*
 * Appends an exception's message to the given builder and returns the builder's full text.
 */
package com.nortevex.ble.scanner;

public final class ExceptionMessageUtil {
    public static String appendExceptionMessage(Exception e, StringBuilder sb) {
        sb.append(e.getMessage());
        return sb.toString();
    }
}
