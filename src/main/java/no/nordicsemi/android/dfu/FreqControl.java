/*
 * Limits how often scans start by keeping a JSON list of recent scan timestamps in preferences.
 * Every call to getScanDelayTime records the current time through saveRecords, even when it
 * returns a wait. Once the list is full, the oldest entry is dropped and one new entry is added.
 * The list therefore stays at five, and the age of the oldest entry decides whether the caller
 * must wait.
 */
package no.nordicsemi.android.dfu;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nortevex.ble.core.LogStringBuilder;
import com.nortevex.ble.utils.PreferencesUtils;
import com.nortevex.ble.utils.SDCardUtil;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FreqControl {
    public static final String SP_FREQ_CONTROL = "sp_freq_control";
    public static final int MAX_SCAN_COUNT_IN_PERIOD = 5; // 一个周期内最多扫描5次
    public static final int MIN_SCAN_PERIOD_MS = 30000 + 2000; // 周期时长, 毫秒

    /**
     * 如果扫描频率过快,就返回需要等待的时间; 如果在允许的范围内, 则返回0;
     */
    public static long getScanDelayTime(Context context) {
        String scanFreqControlString = PreferencesUtils.getString(context, SP_FREQ_CONTROL);
        if (!TextUtils.isEmpty(scanFreqControlString)) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<ScannerRecord>>() {
            }.getType();
            List<ScannerRecord> records = gson.fromJson(scanFreqControlString, type);
            // Until five scans are on record, every call is allowed and only the new timestamp is
            // appended.
            if (records.size() < MAX_SCAN_COUNT_IN_PERIOD) {
                saveRecords(context, records);
                return 0;
            }
            // Records are appended in call order, so index 0 is the oldest while the clock only
            // moves forward.
            ScannerRecord oldest = records.remove(0); // 按照扫描时间升序排序
            long pastTime = System.currentTimeMillis() - oldest.getScanTime();
            // If the clock has moved backwards, the scan is allowed rather than producing a wait
            // longer than the period.
            if (pastTime < 0) {// 时间出现问题
                saveRecords(context, records);
                return 0;
            }
            if (pastTime < MIN_SCAN_PERIOD_MS) {// 间隔不足,需要等待
                // For example, if the oldest of the last five scans was 20000 ms ago, the wait is
                // 32000 − 20000 = 12000 ms.
                long waitTime = MIN_SCAN_PERIOD_MS - pastTime;
                saveRecords(context, records);
                SDCardUtil.writeBleLog(LogStringBuilder.create("距前5首次扫描间隔").append(pastTime / 1000).append("秒，需等待").append(waitTime / 1000).append("秒").toString(), SDCardUtil.BLE_CONNECT_LOG);
                return waitTime;
            }
            // push this record
            saveRecords(context, records);
            return 0;
        } else {
            saveRecords(context, new ArrayList<>());
            return 0;
        }
    }

    /**
     * Appends a record stamped with the current time to the list it is given and saves the whole
     * list as JSON, overwriting the stored value.
     */
    private static void saveRecords(Context context, List<ScannerRecord> records) {
        // 将当前记录添加到最后
        ScannerRecord newRecord = new ScannerRecord();
        newRecord.setScanTime(System.currentTimeMillis());
        records.add(newRecord);
        PreferencesUtils.putString(context, SP_FREQ_CONTROL, new Gson().toJson(records));
    }

    /**
     * One stored scan timestamp in epoch milliseconds; Gson serializes it through its scanTime
     * field.
     */
    public static class ScannerRecord implements Serializable {
        private long scanTime;

        public long getScanTime() {
            return scanTime;
        }

        public void setScanTime(long scanTime) {
            this.scanTime = scanTime;
        }
    }
}
