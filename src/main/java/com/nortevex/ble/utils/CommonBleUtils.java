/*
 * Treats a null list the same as an empty one.
 */
package com.nortevex.ble.utils;

import java.util.List;

public class CommonBleUtils {
    public static boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }
}
