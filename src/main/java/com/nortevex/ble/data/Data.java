/*
 * Wraps a raw byte array and offers a little-endian unsigned 32-bit reader and a hyphen-separated
 * hex string form.
 */
package com.nortevex.ble.data;

/**
 * The value of one notification or write.
 */
public class Data {
    private final byte[] value;

    public Data(byte[] value) {
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }

    /** Unsigned 32-bit, little-endian: b0 is the least significant byte. */
    public static long unsignedBytesToLong(byte b0, byte b1, byte b2, byte b3) {
        // Masking each byte with 0xFFL stops sign extension. For example, bytes 01 00 00 80 give
        // 0x80000001 = 2147483649.
        return (b0 & 0xFFL) | ((b1 & 0xFFL) << 8) | ((b2 & 0xFFL) << 16) | ((b3 & 0xFFL) << 24);
    }

    /** "(0x) 5A-01-30-02" */
    @Override
    public String toString() {
        // Null and empty values both print as an empty string rather than a bare "(0x) ".
        if (value == null || value.length == 0) return "";
        StringBuilder builder = new StringBuilder("(0x) ");
        for (int i = 0; i < value.length; i++) {
            if (i > 0) builder.append('-');
            builder.append(String.format("%02X", value[i]));
        }
        return builder.toString();
    }
}
