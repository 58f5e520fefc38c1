/*
 * Resends a BLE command, keyed by an integer command id, until it is marked done or has been
 * written twice. sendWithRetry writes the command and arms a two-second RxJava timer that calls
 * sendWithRetry again. markCompleted flags the record and cancels that timer. Both maps are shared
 * through the holder singleton and are used from the caller's thread and the timer's thread.
 */
package ble.session;

import com.nortevex.ble.core.base.NortevexBleManager;
import com.nortevex.nortevex_sdk.bean.entity.CMDRetry;

import tools.BleLogger;

import com.nortevex.ble.scanner.StringConcatUtil;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class CommandRetryManager {
    /**
     * Retry state per command id. An entry lives from the first send until it is completed or the
     * give-up branch removes it.
     */
    public final HashMap<Integer, CMDRetry> retries = new HashMap<>();
    // 每条指令各自的重试定时器
    public final HashMap<Integer, Disposable> timers = new HashMap<>();

    public static CommandRetryManager getInstance() {
        return CommandRetryHolder.instance;
    }

    public static class CommandRetryHolder {
        public static final CommandRetryManager instance = new CommandRetryManager();
    }

    // 发送指令重试逻辑
    public void sendWithRetry(NortevexBleManager bleManager, int cmdId, byte[] cmd, String logStr) {
        CMDRetry cmdRetry;
        // A stored record takes priority over the arguments, so repeated calls for an id keep
        // resending the first cmd bytes and log text.
        if (retries.containsKey(cmdId)) {
            cmdRetry = retries.get(cmdId);
        } else {
            cmdRetry = new CMDRetry();
            cmdRetry.setCmd(cmd);
            cmdRetry.setLogStr(logStr);
            retries.put(cmdId, cmdRetry);
        }
        if (cmdRetry == null) return;
        if (cmdRetry.getResult() == 1) return;
        // Trace: the first call moves the count from 0 to 1 and writes. The timer call moves it
        // from 1 to 2 and writes. The next timer call sees 2, logs and drops the record, so each
        // id is written at most twice.
        if (cmdRetry.getCount() >= 2) {
            BleLogger.log(logStr + "" + cmdRetry.getCount() + "");
            retries.remove(cmdId);
            return;
        }
        if (cmdRetry.getCount() == 0) {
            cmdRetry.setTimestamp(System.currentTimeMillis());
        }

        String savedLogStr = cmdRetry.getLogStr();
        BleLogger.log(cmdRetry.getCount() == 1 ? StringConcatUtil.concat("", savedLogStr) : savedLogStr);
        cmdRetry.setCount(cmdRetry.getCount() + 1);
        retries.put(cmdId, cmdRetry);
        if (bleManager != null) {
            bleManager.writeCmdData(cmdRetry.getCmd());
        }
        // Cancelling the previous timer keeps at most one pending resend per id.
        Disposable timer = timers.get(cmdId);
        if (timer != null) {
            if (!timer.isDisposed()) {
                timer.dispose();
            }
        }
        timer = Observable.timer(2, TimeUnit.SECONDS)
                .subscribe(aLong -> sendWithRetry(bleManager, cmdId, cmd, logStr));
        timers.put(cmdId, timer);
    }

    // 标记特定指令执行成功
    public void markCompleted(int cmdId) {
        // Unknown or already removed ids are ignored.
        if (!retries.containsKey(cmdId)) return;
        CMDRetry cmdRetry = retries.get(cmdId);
        if (cmdRetry == null) return;
        cmdRetry.setResult(1);
        Disposable timer = timers.remove(cmdId);
        if (timer != null) {
            if (!timer.isDisposed()) {
                timer.dispose();
            }
        }
        retries.put(cmdId, cmdRetry);
        retries.remove(cmdId);
    }

    /**
     * Empties only the retry records.
     */
    public void clear() {
        if (retries != null) retries.clear();
    }

}
