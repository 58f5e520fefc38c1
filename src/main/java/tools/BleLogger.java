/*
 * Appends a message to the SD-card BLE log under the BLE_OTHER_LOG category.
 */
package tools;

import com.nortevex.ble.utils.SDCardUtil;

/**
 * Writes a line to the BLE command log.
 */
public class BleLogger {
    public static void log(String message) {
        SDCardUtil.writeBleLog(message, SDCardUtil.BLE_OTHER_LOG);
    }
}
