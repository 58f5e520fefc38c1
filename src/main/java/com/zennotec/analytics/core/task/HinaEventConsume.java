/*
 * Uploads stored analytics events on one dedicated looper thread. Public entry points only post a
 * message code, and ConsumeHandler runs those codes one at a time. A flush queries a batch of at
 * most 50 stored events, gzips it through the lib_zip module, posts it through the lib_net module
 * and deletes the sent rows once the server accepts them. The schedule message posts itself again
 * after each run, forming a periodic loop at the configured flush interval. Every flush is skipped
 * unless flushPermission allows it.
 */
package com.zennotec.analytics.core.task;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zennotec.analytics.HinaContext;
import com.zennotec.analytics.common.install.HinaLibManager;
import com.zennotec.analytics.common.listener.OnSendDataListener;
import com.zennotec.analytics.common.utils.JsonUtils;
import com.zennotec.analytics.common.utils.LogUtils;
import com.zennotec.analytics.common.utils.NetworkUtils;
import com.zennotec.analytics.common.utils.ProcessUtils;
import com.zennotec.analytics.common.utils.TimeUtils;

import java.util.HashMap;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;

public class HinaEventConsume {
    private final static String TAG = "HinaEventConsume";

    /**
     * These are the message codes ConsumeHandler dispatches on. sendMessageDelayed also uses them
     * to drop a delayed request while one with the same code is still queued.
     */
    private static final int WHAT_CONSUME_FLUSH_QUEUE = 1;
    private static final int WHAT_CONSUME_FLUSH_SCHEDULE = 2;
    private static final int WHAT_CONSUME_FLUSH_INSTANT = 3;
    private static final int WHAT_CONSUME_DELETE_ALL = 4;

    /**
     * INSTANCE, and with it the consume thread, is created on the first getInstance call; class
     * initialization makes that creation thread-safe.
     */
    private static final class Holder {
        private static final HinaEventConsume INSTANCE = new HinaEventConsume();
    }

    // Flush sending event queue thread
    class ConsumeHandler extends Handler {

        public ConsumeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // A queue flush sends one real-time batch first and then one ordinary batch.
                if (msg.what == WHAT_CONSUME_FLUSH_QUEUE) {
                    handleFlush(true);
                    handleFlush(false);
                } else if (msg.what == WHAT_CONSUME_FLUSH_SCHEDULE) {
                    // One ordinary batch is sent, then the next scheduled message is posted. The
                    // loop continues even when handleFlush returns early because sending is not
                    // allowed.
                    handleFlush(false);
                    flushSchedule();
                } else if (msg.what == WHAT_CONSUME_FLUSH_INSTANT) {
                    handleFlush(true);
                } else if (msg.what == WHAT_CONSUME_DELETE_ALL) {
                    // Deletion runs on the consume thread, so it happens after any flush already
                    // queued ahead of it.
                    HinaLibManager.getInstance().delete(new String[0]);
                } else {
                    LogUtils.i(TAG, "Unexpected message received by event consume: " + msg);
                }
            } catch (Exception e) {
                // Catching here keeps the looper thread alive after a failing message.
                LogUtils.i(TAG, "Consume threw an unhandled exception", e);
            }
        }
    }

    public static HinaEventConsume getInstance() {
        return HinaEventConsume.Holder.INSTANCE;
    }

    private final ConsumeHandler mHandler;
    private final Object mHandlerLock = new Object();

    private HinaEventConsume() {
        final HandlerThread thread =
                new HandlerThread("hina_event_consume");
        // The thread must be started before getLooper, which blocks until the looper exists. The
        // thread is never quit.
        thread.start();
        mHandler = new ConsumeHandler(thread.getLooper());
    }

    public void flush() {
        try {
            final Message m = Message.obtain();
            m.what = WHAT_CONSUME_FLUSH_QUEUE;
            sendMessage(m);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    public void flushDelayed(long delayed) {
        try {
            final Message m = Message.obtain();
            m.what = WHAT_CONSUME_FLUSH_QUEUE;
            // A delayed queue flush is dropped if any queue flush is already pending, including
            // one posted by flush(). Repeated calls therefore neither add timers nor push the
            // pending one later.
            sendMessageDelayed(m, delayed);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    public void flushSchedule() {
        try {
            final Message m = Message.obtain();
            m.what = WHAT_CONSUME_FLUSH_SCHEDULE;
            // The interval is read from config each cycle, so a change takes effect from the next
            // run. Because pending duplicates are dropped, calling this while a schedule message
            // waits starts no second loop.
            sendMessageDelayed(m, HinaContext.getInstance().getHinaConfig().getFlushInterval());
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    public void flushInstant() {
        try {
            final Message m = Message.obtain();
            m.what = WHAT_CONSUME_FLUSH_INSTANT;
            sendMessage(m);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    public void clear() {
        try {
            final Message m = Message.obtain();
            m.what = WHAT_CONSUME_DELETE_ALL;
            sendMessage(m);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    private void sendMessage(Message message) {
        synchronized (mHandlerLock) {
            if (mHandler == null) {
                LogUtils.i(TAG, "Dead Consumer dropping a message: " + message.what);
                return;
            }
            mHandler.sendMessage(message);
        }
    }

    public void sendMessageDelayed(Message message, long delay) {
        synchronized (mHandlerLock) {
            if (mHandler == null) {
                LogUtils.i(TAG, "Dead Consumer dropping a message: " + message.what);
                return;
            }
            // Example: if a schedule message is waiting, a second schedule request is discarded
            // rather than queued. The lock keeps this check and the post atomic against other
            // senders.
            if (!mHandler.hasMessages(message.what)) {
                mHandler.sendMessageDelayed(message, delay);
            }
        }
    }

    /**
     * Runs on the consume thread; flushRealTime picks the real-time events. querySet holds the row
     * ids as a JSON array string, the event JSON, and the data size, which is sent as the gzip
     * field.
     */
    public void handleFlush(boolean flushRealTime) {
        if (!flushPermission()) {
            return;
        }

        String[] querySet =
                HinaLibManager.getInstance().queryEventData(flushRealTime, 50);
        if (querySet == null) {
            return;
        }
        final String ids = querySet[0];
        String eventJson = querySet[1];
        String dataSize = querySet[2];

        // An empty batch or missing ids means there is nothing to send or nothing that could be
        // deleted afterwards.
        if (TextUtils.isEmpty(eventJson) || TextUtils.isEmpty(ids)) {
            LogUtils.i(TAG, "HinaCloudSDK data check failed.");
            return;
        }

        String gzipEventJson = HinaLibManager.getInstance().invokeModuleFunction("lib_zip", "gzip_data", eventJson);
        if (gzipEventJson == null) {
            LogUtils.i(TAG, "HinaCloudSDK data zip failed.");
            // When compression fails, the batch is deleted rather than retried, so later queries
            // do not return it again.
            deleteData(ids);
            return;
        }

        final HashMap<String, String> postDataMap = new HashMap<>();
        postDataMap.put("data", gzipEventJson);
        postDataMap.put("gzip", dataSize);
        if (flushRealTime) {
            postDataMap.put("instant_event", "true");
        }

        // The JSON is formatted once here only so the send callbacks can log it.
        final String formatEventJson = JsonUtils.formatJson(eventJson);

        // The server URL and SSL factory are read from config when the send asks for them, not
        // when the listener is built.
        HinaLibManager.getInstance().invokeModuleFunction("lib_net", "send_data", new OnSendDataListener() {
            @Override
            public SSLSocketFactory getSslSocketFactory() {
                return HinaContext.getInstance().getHinaConfig().getSSLSocketFactory();
            }

            @Override
            public String getServerUrl() {
                return HinaContext.getInstance().getHinaConfig().getServerUrl();
            }

            @Override
            public HashMap<String, String> getMap() {
                return postDataMap;
            }

            @Override
            public void onSuccess() {
                LogUtils.i(TAG, "valid message: \n" + formatEventJson);
                // Rows are deleted only after a successful send. On error they stay stored and a
                // later flush picks them up again.
                deleteData(ids);
            }

            @Override
            public void onError(int errorCode, String content) {
                LogUtils.i(TAG, "invalid message: \n" + formatEventJson);
                // Code -1 means content holds a local error message rather than a server response.
                if (errorCode == -1) {
                    // unexpected error message
                    LogUtils.i(TAG, content);
                } else {
                    LogUtils.i(TAG, String.format(TimeUtils.SDK_LOCALE, "ret_code: %d", errorCode));
                    LogUtils.i(TAG, String.format(TimeUtils.SDK_LOCALE, "ret_content: %s", content));
                }
            }
        });
    }

    private void deleteData(String ids) {
        try {
            // ids is a JSON array string: ["3","4"] becomes {"3","4"}. A parse failure is logged
            // and nothing is deleted.
            JSONArray idArr = new JSONArray(ids);
            String[] idArray = new String[idArr.length()];
            for (int index = 0; index < idArr.length(); index++) {
                idArray[index] = idArr.getString(index);
            }
            HinaLibManager.getInstance().delete(idArray);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    private boolean flushPermission() {
        // The checks run in order, and any exception counts as not allowed.
        try {
            if (HinaContext.getInstance().getHinaConfig().isDisableSDK()) {
                LogUtils.i(TAG, "SDK is disabled.");
                return false;
            }
            if (TextUtils.isEmpty(HinaContext.getInstance().getHinaConfig().getServerUrl())) {
                LogUtils.i(TAG, "Server url is null or empty.");
                return false;
            }
            String networkType = NetworkUtils.networkType(HinaContext.getInstance().getContext());
            if (!isShouldFlush(networkType, HinaContext.getInstance().getHinaConfig().getNetworkTypePolicy())) {
                LogUtils.i(TAG, "Current network type is not permission flush.");
                return false;
            }
            String mainProcessName = ProcessUtils.getMainProcessName(HinaContext.getInstance().getContext());
            // Only the main process uploads. If the main process name cannot be resolved (empty),
            // this check passes.
            if (!TextUtils.isEmpty(mainProcessName) && !mainProcessName.equals(ProcessUtils.getCurrentProcessName())) {
                return false;
            }
            return true;
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
            return false;
        }
    }

    /**
     * networkTypePolicy is a bitmask of allowed types. With policy 12 (4G 4 plus WIFI 8), "4G"
     * gives 4 & 12 = 4, so the flush is allowed, while "3G" gives 2 & 12 = 0, so it is refused.
     */
    public static boolean isShouldFlush(String networkType, int networkTypePolicy) {
        int networkTypeFlag = toNetworkType(networkType);
        return (networkTypeFlag & networkTypePolicy) != 0;
    }

    // Maps a network type name to its policy bit flag
    private static int toNetworkType(String networkType) {
        // "NULL" and any unrecognised name map to 255, which has all eight low bits set. Such
        // types pass any policy that has at least one of those bits set.
        if ("NULL".equals(networkType)) {
            return 255;
        } else if ("WIFI".equals(networkType)) {
            return 8;
        } else if ("2G".equals(networkType)) {
            return 1;
        } else if ("3G".equals(networkType)) {
            return 2;
        } else if ("4G".equals(networkType)) {
            return 4;
        } else if ("5G".equals(networkType)) {
            return 16;
        }
        return 255;
    }
}
