/*
 * Base64-encodes bytes on one line, without the line breaks Android adds by default.
 */
package com.zennotec.analytics.common.utils;

import android.util.Base64;

public class Base64Utils {
    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
