/*
 * Pins the byte layout of command frames built by NortevexBleCommandUtil, the rules isReqRes uses
 * to match a reply to its request, and the utility's big-endian conversions.
 */
package com.nortevex.ble.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NortevexBleCommandUtilTest {

    /**
     * Casts each int to a byte, so tests can write 0xff instead of (byte) 0xff.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void framesAreBuiltAndTheirRepliesMatched() {
        byte[] read = NortevexBleCommandUtil.getStatusReadReq((byte) 37);
        byte[] write = NortevexBleCommandUtil.getStatusWriteReq((byte) 18, (byte) 2);
        // A frame is the header 0x5a, a kind byte, the command, the index and then any values;
        // kind 0 is a read request and kind 2 a write request.
        assertArrayEquals(bytes(0x5a, 0x00, 0x30, 37), read);
        assertArrayEquals(bytes(0x5a, 0x02, 0x30, 18, 2), write);
        // A batch write carries two 4-byte values after the index.
        assertArrayEquals(bytes(0x5a, 0x02, 0x50, 16, 0, 0, 0, 1, 0, 0, 0, 2),
                NortevexBleCommandUtil.getBatchDataWriteReq((byte) 16, bytes(0, 0, 0, 1), bytes(0, 0, 0, 2)));

        // A reply's kind is the request's kind plus one (1 for a read, 3 for a write), with the
        // same command and index; the value after them is not checked here.
        assertTrue(NortevexBleCommandUtil.isReqRes(read, bytes(0x5a, 0x01, 0x30, 37, 1)));
        assertTrue(NortevexBleCommandUtil.isReqRes(write, bytes(0x5a, 0x03, 0x30, 18, 0)));
    }

    @Test
    public void repliesToAnotherRequestDoNotMatch() {
        byte[] read = NortevexBleCommandUtil.getStatusReadReq((byte) 37);
        assertFalse("write reply to a read", NortevexBleCommandUtil.isReqRes(read, bytes(0x5a, 0x03, 0x30, 37)));
        assertFalse("other index", NortevexBleCommandUtil.isReqRes(read, bytes(0x5a, 0x01, 0x30, 38)));
        assertFalse("other command", NortevexBleCommandUtil.isReqRes(read, bytes(0x5a, 0x01, 0x0b, 37)));
        assertFalse("no header", NortevexBleCommandUtil.isReqRes(read, bytes(0x55, 0x01, 0x30, 37)));
        assertFalse("too short", NortevexBleCommandUtil.isReqRes(read, bytes(0x5a, 0x01, 0x30)));
        // Swapping the arguments fails, so the request must come first.
        assertFalse("reply as request", NortevexBleCommandUtil.isReqRes(bytes(0x5a, 0x01, 0x30, 37), read));
    }

    @Test
    public void deviceBatchRequestCarriesTheWholeTime() {
        assertArrayEquals(bytes(0x5a, 0x02, 0x50, 1, 0x12, 0x34, 0x56, 0x78),
                NortevexBleCommandUtil.getDeviceBatchDataWriteReq((byte) 1, 0x12345678, 0));
        // A zero second value is left out entirely, while 256 is appended after the time as 00 00
        // 01 00.
        assertArrayEquals(bytes(0x5a, 0x02, 0x50, 1, 0x12, 0x34, 0x56, 0x78, 0, 0, 1, 0),
                NortevexBleCommandUtil.getDeviceBatchDataWriteReq((byte) 1, 0x12345678, 256));
    }

    @Test
    public void conversionsAreBigEndian() {
        assertEquals("0AFF", NortevexBleCommandUtil.bytes2HexStr(bytes(0x0a, 0xff)));
        // The conversions are signed: FF FF FF FE gives -2 and 80 00 gives -32768.
        assertEquals(-2, NortevexBleCommandUtil.bytes2Int(bytes(0xff, 0xff, 0xff, 0xfe)));
        assertEquals(-32768, NortevexBleCommandUtil.bytes2Short(bytes(0x80, 0x00)));
        assertEquals(0x0102030405060708L, NortevexBleCommandUtil.bytestoLong(bytes(1, 2, 3, 4, 5, 6, 7, 8)));
        // 0x12345 keeps only its low 16 bits, 0x2345.
        assertArrayEquals(bytes(0x23, 0x45), NortevexBleCommandUtil.short2ByteArray(0x12345));
    }
}
