/*
 * Joins two strings with +; a null argument becomes the text "null".
 */
package com.nortevex.ble.scanner;

public final class StringConcatUtil {
    public static String concat(String a, String b) {
        return a + b;
    }
}
