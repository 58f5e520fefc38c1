/*
 * Builds and checks the byte frames of a Bluetooth LE command protocol, and converts between
 * numbers, byte arrays and hex strings. Every request frame starts with 0x5a, then a direction
 * byte (0x00 for a read, 0x02 for a write), then a command ID from the constants below and an
 * index, then an optional payload. getReadReqCMD and getWriteReqCMD build that frame, and each
 * public get...Req method only picks the command ID and payload. isReqRes matches replies, which
 * carry the direction byte plus one (0x01 or 0x03). All multi-byte numbers are big-endian.
 */
package com.nortevex.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Calendar;
import java.util.Date;

import lombok.SneakyThrows;


public class NortevexBleCommandUtil {
    /**
     * Command IDs, sent as the third byte of each frame. Values above 0x7f are stored as negative
     * bytes, so CLOSE_TEST_MODEL (0xca) holds -54. DEVICEBATCHDATA_ID 80 is 0x50 and
     * USER_CHANGE_EVENT 96 is 0x60.
     */
    public static final byte POWER_ID = (byte) 0x0b;
    public static final byte FIXTIME_ID = (byte) 0x38;
    public static final byte FUNCTION_ID = (byte) 0x33;
    public static final byte DATARATE_ID = (byte) 0x34;
    public static final byte DEVICECAPCITY_ID = (byte) 0x0a;
    public static final byte CLEARDATA_ID = (byte) 0x51;
    public static final byte SN_ID = (byte) 0x02;
    public static final byte FW_ID = (byte) 0x05;
    public static final byte BT_ID = (byte) 0x06;
    public static final byte MAC_ID = (byte) 0x0c;
    public static final byte BUSID_ID = (byte) 0x21;
    public static final byte CLEARALLBUS_ID = (byte) 0x20;
    public static final byte PATIENTNAME_ID = (byte) 0x22;
    public static final byte PATIENTINFO_ID = (byte) 0x23;
    public static final byte PATIENTBEDID_ID = (byte) 0x24;
    public static final byte BUSRUNSTATUS_ID = (byte) 0x31;
    public static final byte BUSSTATUS_ID = (byte) 0x30;
    public static final byte DEVICE_COLLECT_TIME = (byte) 0x35;
    public static final byte EVENT_LENGTH_BATCH = (byte) 0x53;
    public static final byte DEVICEBATCHDATA_ID = 80;
    public static final byte USER_CHANGE_EVENT = (byte) 96;
    public static final byte SINGL_MEASURE = (byte) 0x52;

    public static final byte DEVICE_FIND_ID = (byte) 0x61;

    public static final byte CLOSE_TEST_MODEL = (byte) 0xca;


    /**
     * SOURCE retention makes the compiler drop this annotation, so it cannot be seen at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CommandID {
    }

    /**
     * Gives two upper-case hex digits per byte with no separators, so {0x0a, (byte) 0xff} gives
     * "0AFF". %02X prints a byte as unsigned, so -1 shows as FF, and an empty array gives "".
     */
    public static String bytes2HexStr(byte[] bytes) {

        String hex;
        StringBuilder stringBuilder = new StringBuilder(bytes.length);

        for (byte aByte : bytes) {
            hex = String.format("%02X", aByte);
            stringBuilder.append(hex);
        }

        return stringBuilder.toString();
    }

    /**
     * Uses the same digits as bytes2HexStr, but puts " ," after each one and wraps the result in
     * brackets, trailing separator included: {0x0a, (byte) 0xff} gives "[0A ,FF ,]" and an empty
     * array gives "[]".
     */
    public static String bytes2HexStrArray(byte[] bytes) {

        String hex;
        StringBuilder stringBuilder = new StringBuilder(bytes.length);
        stringBuilder.append("[");
        for (byte aByte : bytes) {
            hex = String.format("%02X ,", aByte);
            stringBuilder.append(hex);
        }

        return stringBuilder.append("]").toString();

    }

    /**
     * Keeps only the low 16 bits, so 70000 (0x11170) becomes the short 0x1170 and then {0x11,
     * 0x70}.
     */
    public static byte[] short2ByteArray(int value) {
        return short2ByteArray((short) value);
    }

    /**
     * Big-endian, so 0x12345678 gives {0x12, 0x34, 0x56, 0x78}; a negative value keeps its
     * two's-complement bytes.
     */
    public static byte[] intToByteArray(int i) {
        byte[] result = new byte[4];
        result[0] = (byte) ((i >> 24) & 0xFF);
        result[1] = (byte) ((i >> 16) & 0xFF);
        result[2] = (byte) ((i >> 8) & 0xFF);
        result[3] = (byte) (i & 0xFF);
        return result;
    }

    public static byte[] short2ByteArray(short value) {
        byte[] result = new byte[2];
        result[0] = (byte) ((value >> 8) & 0xFF);
        result[1] = (byte) (value & 0xFF);
        return result;
    }

    @SneakyThrows
    public static float byte2Float(byte[] bytes) {
        if (null == bytes) {
            throw new Exception("入参不能为空");
        }
        if (bytes.length != 4) {
            throw new Exception("入参长度必须为2字节");
        }
        byte[] copy = {0, 0, 0, 0};
        for (int i = 0; i < 4; i++) {
            copy[i] = bytes[i];
        }
        return (0xff & copy[3]) | (0xff00 & (copy[2] << 8)) | (0xff0000 & (copy[1] << 16)) | (0xff000000 & (copy[0] << 24));
    }


    /**
     * Reads a big-endian signed int from exactly four bytes, and throws on null or any other
     * length. Masking each shifted byte stops sign extension from spilling into the higher bytes,
     * so {0xff, 0xff, 0xff, 0xfe} gives 0xfffffffe, which is -2.
     */
    @SneakyThrows
    public static int bytes2Int(byte[] bytes) {
        if (null == bytes) {
            throw new Exception("入参不能为空");
        }
        if (bytes.length != 4) {
            throw new Exception("入参长度必须为4字节");
        }
        byte[] copy = {0, 0, 0, 0};
        for (int i = 0; i < 4; i++) {
            copy[i] = bytes[i];
        }
        return (0xff & copy[3]) | (0xff00 & (copy[2] << 8)) | (0xff0000 & (copy[1] << 16)) | (0xff000000 & (copy[0] << 24));
    }

    /**
     * Reads a big-endian long from value[0..7] with no null or length check. Fewer than 8 bytes
     * throws ArrayIndexOutOfBoundsException, and bytes after index 7 are ignored. The four high
     * bytes are cast to long before shifting, because an int shift of 32 or more would wrap.
     */
    public static long bytestoLong(byte[] value) {
        return (value[7] & 0xFF) | (value[6] << 8 & 0xFF00) | (value[5] << 16 & 0xFF0000) | ((long) value[4] << 24 & 0xFF000000L)
                |
                ((long) value[3] << 32 & 0xFF00000000L) | ((long) value[2] << 40 & 0xFF0000000000L) | ((long) value[1] << 48 &
                0xFF000000000000L)
                |
                ((long) value[0] << 56 & 0xFF00000000000000L);
    }

    /**
     * Reads a big-endian signed short from exactly two bytes, and throws on null or any other
     * length: {0x01, 0x2c} gives 300 and {0xff, 0xfe} gives -2.
     */
    @SneakyThrows
    public static short bytes2Short(byte[] bytes) {
        if (null == bytes) {
            throw new Exception("入参不能为空");
        } else if (bytes.length != 2) {
            throw new Exception("入参长度必须为2字节");
        }
        byte[] copy = {0, 0};
        for (int i = 0; i < 2; i++) {
            copy[i] = bytes[i];
        }
        return (short) (0xff & copy[1] | (0xff00 & (copy[0] << 8)));
    }

    /**
     * Returns false instead of throwing when any step fails, such as getAdapter returning null on
     * hardware without Bluetooth, so false means off or unavailable.
     */
    public static boolean isBlueEnable(Context context) {
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            return bluetoothAdapter.isEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Any exception, including a missing adapter, is only printed, so the caller learns the
     * outcome only by checking the adapter state afterwards.
     */
    public static void enableBluetooth(Context context) {
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            bluetoothAdapter.enable();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads req's direction byte to choose the check: 0 is compared with a read reply and 2 with a
     * write reply, using req's command ID and index. A null req, one shorter than 4 bytes, or any
     * other direction gives false; req's own 0x5a header is not checked.
     */
    public static boolean isReqRes(byte[] req, byte[] res) {

        if (req != null && req.length >= 4) {
            if (req[1] == 0) {
                return NortevexBleCommandUtil.isReadReqRes(req[2], req[3], res);
            } else if (req[1] == 2) {
                return NortevexBleCommandUtil.isWriteReqRes(req[2], req[3], res);
            }
        }

        return false;
    }

    /**
     * A read reply must repeat 0x5a, carry direction 0x01 and echo the command ID and index; bytes
     * after index 3 are not inspected.
     */
    public static boolean isReadReqRes(byte commandID, byte index, byte[] res) {
        return res != null && res.length >= 4 && res[0] == 0x5a && res[1] == 0x01 && res[2] == commandID && res[3] == index;
    }

    public static boolean isWriteReqRes(byte commandID, byte index, byte[] res) {
        return res != null && res.length >= 4 && res[0] == 0x5a && res[1] == 0x03 && res[2] == commandID && res[3] == index;
    }


    /**
     * The frame is {0x5a, 0x00, commandID, index} followed by extraBytes. A null payload gives a
     * 4-byte frame, so getPowerReadReq(1) yields {5A 00 0B 01}.
     */
    private static byte[] getReadReqCMD(byte commandID, byte index, byte[] extraBytes) {
        int length = 0;
        if (extraBytes != null) {
            length = extraBytes.length;
        }
        byte[] value = new byte[4 + length];
        value[0] = 0x5a;
        value[1] = 0x00;
        value[2] = commandID;
        value[3] = index;
        if (extraBytes != null) {
            System.arraycopy(extraBytes, 0, value, 4, length);
        }
        return value;
    }

    /**
     * Same layout as getReadReqCMD with direction 0x02. Both direction values must match what
     * isReqRes tests.
     */
    private static byte[] getWriteReqCMD(byte commandID, byte index, byte[] extraBytes) {

        int length = 0;
        if (extraBytes != null) {
            length = extraBytes.length;
        }
        byte[] value = new byte[4 + length];
        value[0] = 0x5a;
        value[1] = 0x02;
        value[2] = commandID;
        value[3] = index;
        if (extraBytes != null) {
            System.arraycopy(extraBytes, 0, value, 4, length);
        }
        return value;
    }


    public static byte[] getStatusReadReq(byte index) {
        return getReadReqCMD(NortevexBleCommandUtil.BUSSTATUS_ID, index, null);
    }

    public static byte[] getStatusWriteReq(byte index, byte data) {
        return getWriteReqCMD(NortevexBleCommandUtil.BUSSTATUS_ID, index, new byte[]{data});
    }


    public static byte[] getPowerReadReq(byte index) {
        return getReadReqCMD(NortevexBleCommandUtil.POWER_ID, index, null);
    }


    public static byte[] getFixTimeReadReq(byte index) {
        return getReadReqCMD(NortevexBleCommandUtil.FIXTIME_ID, index, null);
    }


    /**
     * The 9-byte payload is the current local time: the year as a big-endian short, the month
     * moved from Calendar's 0-based value to 1-12, the day, the 24-hour hour, minute and second,
     * then milliseconds as a big-endian short. Every field comes from one Calendar, so all
     * describe the same instant.
     */
    public static byte[] getFixTimeWriteReq(byte index) {
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        calendar.setTime(date);
        byte[] yearBs = short2ByteArray((short) calendar.get(Calendar.YEAR));
        byte yearb1 = yearBs[0];
        byte yearb2 = yearBs[1];

        byte monthb = (byte) (calendar.get(Calendar.MONTH) + 1);

        byte dayb = (byte) calendar.get(Calendar.DAY_OF_MONTH);

        byte hourb = (byte) calendar.get(Calendar.HOUR_OF_DAY);

        byte minb = (byte) calendar.get(Calendar.MINUTE);
        byte segb = (byte) calendar.get(Calendar.SECOND);

        byte[] mills = NortevexBleCommandUtil.short2ByteArray((short) calendar.get(Calendar.MILLISECOND));


        return getWriteReqCMD(NortevexBleCommandUtil.FIXTIME_ID, index, new byte[]{yearb1, yearb2, monthb, dayb, hourb, minb, segb, mills[0],
                mills[1]});
    }


    public static byte[] getFuncReadReq(byte index) {
        return getReadReqCMD(NortevexBleCommandUtil.FUNCTION_ID, index, null);
    }

    /**
     * Sends the fixed one-byte payload 0x01; the overload below sends the caller's bytes instead.
     */
    public static byte[] getFuncWriteReq(byte index) {
        return getWriteReqCMD(NortevexBleCommandUtil.FUNCTION_ID, index, new byte[]{0x01});
    }

    public static byte[] getFuncWriteReq(byte index, byte[] data) {
        return getWriteReqCMD(NortevexBleCommandUtil.FUNCTION_ID, index, data);
    }


    public static byte[] getDataRateReadReq(byte index) {
        return getReadReqCMD(NortevexBleCommandUtil.DATARATE_ID, index, null);
    }

    /**
     * The rate is cut to 16 bits big-endian, so 250 becomes {0x00, 0xfa} and values above 65535
     * lose their high bits.
     */
    public static byte[] getDataRateWriteReq(byte index, int rate) {
        byte[] data = short2ByteArray(rate);
        return getWriteReqCMD(NortevexBleCommandUtil.DATARATE_ID, index, data);
    }


    public static byte[] getDeviceCapacityReadReq(byte index) {
        return getReadReqCMD(NortevexBleCommandUtil.DEVICECAPCITY_ID, index, null);
    }

    public static byte[] getClearDataWriteReq(byte index) {
        return getWriteReqCMD(NortevexBleCommandUtil.CLEARDATA_ID, index, null);
    }

    public static byte[] getSNReadReq(byte index) {
        return getReadReqCMD(NortevexBleCommandUtil.SN_ID, index, null);
    }

    public static byte[] getFWReadReq(byte index) {
        return getReadReqCMD(NortevexBleCommandUtil.FW_ID, index, null);
    }


    public static byte[] getBTReadReq(byte index) {
        return getReadReqCMD(NortevexBleCommandUtil.BT_ID, index, null);
    }

    public static byte[] getMACReadReq(byte index) {
        return getReadReqCMD(NortevexBleCommandUtil.MAC_ID, index, null);
    }


    public static byte[] getBusIDWriteReq(byte index, byte[] data) {
        return getWriteReqCMD(NortevexBleCommandUtil.BUSID_ID, index, data);
    }

    public static byte[] getBusIDReadReq(byte index) {
        return getReadReqCMD(NortevexBleCommandUtil.BUSID_ID, index, null);
    }




    public static byte[] getClearBusDataWriteReq(byte index) {
        return getWriteReqCMD(NortevexBleCommandUtil.CLEARALLBUS_ID, index, null);

    }



    public static byte[] getBatchDataReadReq(byte index) {
        return getReadReqCMD(NortevexBleCommandUtil.DEVICEBATCHDATA_ID, index, new byte[]{0x01});
    }

    /**
     * The payload is count followed directly by data; neither may be null, because both lengths
     * are read.
     */
    public static byte[] getBatchDataWriteReq(byte index, byte[] count,byte[] data) {
        byte[] sent = new byte[count.length + data.length];
        System.arraycopy(count,0,sent,0,count.length);
        System.arraycopy(data,0,sent,count.length, data.length);
        return getWriteReqCMD(NortevexBleCommandUtil.DEVICEBATCHDATA_ID, index, sent);
    }


    /**
     * The payload is time as 4 big-endian bytes, plus length as 4 more only when length is
     * positive. Time 100 with length 20 gives {00 00 00 64 00 00 00 14}, while a length of 0 or
     * below sends just {00 00 00 64}.
     */
    public static byte[] getDeviceBatchDataWriteReq(byte index, int time, int length) {
        byte[] value;
        if (length > 0) {
            value = new byte[8];
        } else {
            value = new byte[4];
        }
        byte[] timeBytes = intToByteArray(time);
        byte[] lengthBytes = intToByteArray(length);
        value[0] = timeBytes[0];
        value[1] = timeBytes[1];
        value[2] = timeBytes[2];
        value[3] = timeBytes[3];
        if (length > 0) {
            value[4] = lengthBytes[0];
            value[5] = lengthBytes[1];
            value[6] = lengthBytes[2];
            value[7] = lengthBytes[3];
        }
        return getWriteReqCMD(NortevexBleCommandUtil.DEVICEBATCHDATA_ID, index, value);
    }


    /**
     * Builds a write frame on the event-length command with the caller's payload; nothing is
     * transmitted here.
     */
    public static byte[] sendGetEventBatchDataReq(byte index, byte[] extraBytes) {
        return getWriteReqCMD(NortevexBleCommandUtil.EVENT_LENGTH_BATCH, index, extraBytes);
    }

    public static byte[] sendUserChangeEventWriteReq(byte index, byte[] extraBytes) {
        return getWriteReqCMD(NortevexBleCommandUtil.USER_CHANGE_EVENT, index, extraBytes);
    }


    public static byte[] getEventLengthReadReq(byte index, byte[] data) {
        return getReadReqCMD(NortevexBleCommandUtil.EVENT_LENGTH_BATCH, index, data);

    }


    /**
     * Uses FUNCTION_ID with the sub-byte 0x01 as its payload. The write form below adds
     * functionStatus, giving {0x01, functionStatus}.
     */
    public static byte[] getQbdReadReq(byte index) {
        return getReadReqCMD(NortevexBleCommandUtil.FUNCTION_ID, index, new byte[]{0x01});

    }

    public static byte[] getQbdWriteReq(byte index, byte functionStatus) {
        return getWriteReqCMD(NortevexBleCommandUtil.FUNCTION_ID, index, new byte[]{0x01, functionStatus});
    }


    public static byte[] getDeviceFindWriteReq(byte index, byte[] data) {
        return getWriteReqCMD(NortevexBleCommandUtil.DEVICE_FIND_ID, index, data);
    }

    /**
     * Builds a read request with an 8-byte payload: four 0xff bytes, then the current time in
     * whole seconds since the epoch as a big-endian int. The milliseconds are divided by 1000
     * before the int cast.
     */
    public static byte[] getSingleMeasureReq(byte index) {

        byte[] timeBytes = intToByteArray((int) (System.currentTimeMillis() / 1000));
        return getReadReqCMD(SINGL_MEASURE, index, new byte[]{
                (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                timeBytes[0], timeBytes[1], timeBytes[2], timeBytes[3]

        });
    }

}
