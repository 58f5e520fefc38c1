/*
 * Appends time-stamped log lines to daily files and builds the per-custody folder path. Both are
 * rooted in a folder under the internal files directory of the SdkSession singleton's context. All
 * log writers funnel into one static synchronized write, so lines written through this class never
 * interleave within a file. When the session has no context yet, the line goes to logcat instead
 * of disk.
 */
package com.nortevex.ble.utils;

import android.content.Context;
import android.util.Log;

import com.nortevex.nortevex_sdk.SdkSession;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's files under the host app's document folder ("_doc"): the logs in
 * _doc/ithothSDK/logs and the recording of each custody in _doc/ithothSDK/Custody/&lt;custodyNo&gt;.
 */
public class SDCardUtil {
    public static final String BLE_CONNECT_LOG = "BLE_CONNECT";
    public static final String BLE_OTHER_LOG = "BLE_OTHER";
    public static final String STATE_MONITORING_LOG = "STATE_MONITORING";
    /** The monitoring number the BLE command log lines are tagged with. */
    public static String currentMonitorNo;

    private static File getRootDir() {
        // A null context makes the root null, which write handles by falling back to logcat.
        Context context = SdkSession.SingletonHolder.instance.context;
        if (context == null) return null;
        return new File(context.getFilesDir(), "_doc" + File.separator + "ithothSDK");
    }

    /** _doc/ithothSDK/Custody/&lt;custodyNo of the session&gt;. */
    public static File getExternalEcgLogDir() {
        File custody = new File(getRootDir(), "Custody");
        String custodyNo = SdkSession.SingletonHolder.instance.custodyNo;
        // Without a custody number, the Custody folder itself is returned.
        return custodyNo == null ? custody : new File(custody, custodyNo);
    }

    public static void writeBleLog(String message, String type) {
        write("ble", "[" + type + "] " + message);
    }

    public static void writeBleLog(String message, String type, String monitorNo) {
        // For example, writeBleLog("ok", BLE_OTHER_LOG, "M1") appends "[BLE_OTHER][M1] ok" to the
        // ble file.
        write("ble", "[" + type + "][" + monitorNo + "] " + message);
    }

    public static void writeEcgLog(String message, String type) {
        write("ecg", "[" + type + "] " + message);
    }

    public static void writeErrorLog(String message, Exception e) {
        StringWriter trace = new StringWriter();
        // A null exception leaves the trace empty, so only the message and a newline are written.
        if (e != null) e.printStackTrace(new PrintWriter(trace));
        write("error", message + "\n" + trace);
    }

    /** Appends a time-stamped line to logs/&lt;name&gt;_&lt;yyyyMMdd&gt;.log. */
    private static synchronized void write(String name, String line) {
        File root = getRootDir();
        if (root == null) {
            Log.d("SDCardUtil", line);
            return;
        }
        File dir = new File(root, "logs");
        // mkdirs also creates any missing parents on first use. If it fails, the FileWriter below
        // throws, and that failure is logged.
        if (!dir.exists()) dir.mkdirs();
        Date now = new Date();
        // The day and the time both come from one Date, so a line written at midnight lands in the
        // file matching its own time stamp.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now);
        // Opened in append mode and closed by try-with-resources on every call; name "ble" writes
        // to ble_<yyyyMMdd>.log.
        try (FileWriter writer = new FileWriter(new File(dir, name + "_" + day + ".log"), true)) {
            writer.write(time + " " + line + "\n");
        } catch (IOException e) {
            // A failed write is only logged to logcat; the caller never sees it.
            Log.e("SDCardUtil", "log write failed", e);
        }
    }
}
