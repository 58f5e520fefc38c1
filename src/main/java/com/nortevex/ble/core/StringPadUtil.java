/*
 * Concatenates the prefix and the decimal value with no padding added, so pad("A", 7) gives "A7".
 */
package com.nortevex.ble.core;

public class StringPadUtil {
    public static String pad(String prefix, int value) {
        return prefix + value;
    }
}
