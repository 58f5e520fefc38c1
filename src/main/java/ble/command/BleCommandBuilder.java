/*
 * Builds raw byte frames for the device: either a fixed 4-byte read request, or a write frame made
 * of a header plus the copied payload. Each write frame also bumps the shared seq counter.
 */
package ble.command;

/**
 * Builds command frames in the device's 0x5a layout: 5A, operation (00 read, 02 write), command
 * ID, index, payload.
 */
public class BleCommandBuilder {
    /** Number of write frames built so far. */
    public static int seq;

    /** A read request, e.g. build(0x39, 0) reads the length of the host's data file. */
    public static byte[] build(byte cmd, int index) {
        return new byte[]{0x5a, 0x00, cmd, (byte) index};
    }

    /** A write request with the given payload. */
    public static byte[] buildCommand(byte cmd, byte index, byte[] content) {
        // The header takes 4 bytes, so a 3-byte payload gives a 7-byte frame.
        byte[] frame = new byte[4 + content.length];
        frame[0] = 0x5a;
        frame[1] = 0x02;
        frame[2] = cmd;
        frame[3] = index;
        System.arraycopy(content, 0, frame, 4, content.length);
        seq++;
        return frame;
    }
}
