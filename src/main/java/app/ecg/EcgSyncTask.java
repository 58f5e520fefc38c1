/*
 * Runnable that runs FrameProcessor.processFrames for its processor while holding the shared
 * static FrameProcessor.lock.
 */
package app.ecg;

import com.nortevex.ble.utils.DebugLog;
import com.nortevex.ble.utils.SDCardUtil;

import common.LogLevels;

public class EcgSyncTask implements Runnable {
    public final FrameProcessor frameProcessor;

    public EcgSyncTask(FrameProcessor frameProcessor) {
        this.frameProcessor = frameProcessor;
    }

    @Override
    public void run() {
        try {
            // tryLock does not wait, so a run that finds the lock held skips this cycle instead of
            // blocking.
            if (FrameProcessor.lock.tryLock()) {
                try {
                    FrameProcessor.processFrames(this.frameProcessor);
                } catch (Exception e) {
                    String message = "dmExecutorService error===" + e.getMessage();
                    DebugLog.e(message);
                    SDCardUtil.writeBleLog(message, LogLevels.EXECUTOR);
                } finally {
                    // Unlock happens only on the path where tryLock succeeded, so the lock is
                    // always released after processing, even when it throws.
                    FrameProcessor.lock.unlock();
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            DebugLog.e("d", e2.getMessage());
        }
    }
}
