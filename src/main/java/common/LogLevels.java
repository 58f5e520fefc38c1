/*
 * Holds string constants that name log categories, plus three session limits in milliseconds:
 * MIN_DURATION is 60 × 1000 = 60,000 ms, and MAX_DURATION, with TIME_WINDOW equal to it, is 7 × 24
 * × 60 × 60 × 1000 = 604,800,000 ms.
 */
package common;

/**
 * Log categories (the second argument of SDCardUtil.writeBleLog / writeEcgLog) and the time
 * limits of a monitoring session.
 */
public class LogLevels {
    public static final String TAG = "SDK";
    public static final String ECG = "ECG";
    public static final String ERROR = "ERROR";
    public static final String FILL = "FILL";
    public static final String EXECUTOR = "EXECUTOR";
    public static final String INFO = "INFO";
    public static final String BLE_LOG = "BLE";
    public static final String LEAD_STATE_LOG = "LEAD_STATE";
    public static final String FRAME_LOSS_LOG = "FRAME_LOSS";
    public static final String ERROR_DATA_LOG = "ERROR_DATA";
    /**
     * These three values are lower case, unlike the others, so code that matches a category must
     * compare them exactly as written.
     */
    public static final String supplement = "supplement";
    public static final String request = "request";
    public static final String process = "process";

    /** Shortest monitoring that counts, in ms. */
    public static final long MIN_DURATION = 60 * 1000L;
    /** Longest monitoring a device records, in ms. */
    public static final long MAX_DURATION = 7 * 24 * 60 * 60 * 1000L;
    /** Realtime data is kept only this long after the order's start, in ms. */
    public static final long TIME_WINDOW = MAX_DURATION;
}
