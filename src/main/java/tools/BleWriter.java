/*
 * Gathers static helpers: byte and hex conversions, most passed straight to NortevexBleCommandUtil
 * and two done here by hand; a log line for each sent command, written through BleLogger; MAC
 * normalising; and reads of the stored link state, the app's foreground state and whether an order
 * began before today.
 */
package tools;

import android.app.ActivityManager;
import android.content.Context;

import com.nortevex.ble.core.NortevexBleCommandUtil;
import com.nortevex.ble.utils.PreferencesUtils;
import com.nortevex.ble.utils.TimeUtils;
import com.nortevex.nortevex_sdk.bean.entity.OrderData;

import java.util.Calendar;
import java.util.List;

/**
 * Byte and hex conversions of the device protocol (big-endian), the log of sent commands, and the
 * link and app states the ECG pipeline asks about.
 */
public class BleWriter {

    public static String bytesToHex(byte[] bytes) {
        return NortevexBleCommandUtil.bytes2HexStr(bytes);
    }

    public static int bytesToInt(byte[] bytes) {
        return NortevexBleCommandUtil.bytes2Int(bytes);
    }

    public static short bytesToShort(byte[] bytes) {
        return NortevexBleCommandUtil.bytes2Short(bytes);
    }

    /** Unsigned, big-endian: {0x01, 0x2C} gives 300. */
    public static int twoBytesToInt(byte[] bytes) {
        // Masks each byte with 0xFF, so 0x9C counts as 156, not -100; only the first two bytes are
        // read.
        return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
    }

    /** Unsigned, big-endian, of any length up to 8 bytes. */
    public static long bytesToLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            // Each byte shifts the total left by eight bits: {0x01, 0x00, 0x00} gives 65536, and
            // an empty array gives 0; with more than 8 bytes, the leading bytes fall off the top.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static byte[] shortToBytes(short value) {
        return NortevexBleCommandUtil.short2ByteArray(value);
    }

    public static byte[] intToBytes(int value) {
        return NortevexBleCommandUtil.intToByteArray(value);
    }

    /** The low 32 bits, big-endian, in 4 bytes. */
    public static byte[] longToBytes(long value) {
        // The cast drops the high 32 bits, so 0x100000001L becomes {0, 0, 0, 1}.
        return NortevexBleCommandUtil.intToByteArray((int) value);
    }

    public static void logCommand(byte[] command) {
        BleLogger.log("发送命令：" + bytesToHex(command));
    }

    /**
     * A MAC in the form BluetoothDevice.getAddress() gives: upper case, colon separated.
     */
    public static String convertMac(String mac) {
        // Colons and dashes are dropped first, so aa-bb-cc-00-00-12 and aabbcc000012 both become
        // AA:BB:CC:00:00:12.
        String hex = mac.replace(":", "").replace("-", "").toUpperCase();
        if (hex.length() != 12) {
            // Input that is not 12 characters long once separators are dropped is only upper-cased
            // and otherwise returned as given.
            return mac.toUpperCase();
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) builder.append(':');
            builder.append(hex, i, i + 2);
        }
        return builder.toString();
    }

    /** The link state the BLE service keeps in the preferences. */
    public static boolean isConnected(Context context) {
        // Returns false when the key has never been written.
        return PreferencesUtils.getBoolean(context, "BLE_IS_CONNECTED", false);
    }

    /** True while the app is in the foreground. */
    public static boolean isAppInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Matches only the process named after the package, so another process of the same app
            // does not count; the first match decides the result.
            if (process.processName.equals(context.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /** True when the order started on an earlier day than today. */
    public static boolean isBetweenDays(OrderData order) {
        // A start time that converts to zero or less gives false instead of a day comparison.
        long start = TimeUtils.string2Milliseconds(order.getStartTime());
        if (start <= 0) return false;
        Calendar started = Calendar.getInstance();
        started.setTimeInMillis(start);
        Calendar now = Calendar.getInstance();
        // Compares both year and day of year in the default time zone, so an order started on the
        // same calendar date a year ago also counts as an earlier day.
        return started.get(Calendar.YEAR) != now.get(Calendar.YEAR)
                || started.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR);
    }
}
