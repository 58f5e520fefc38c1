/*
 * Turns incoming BLE frames into queued FrameData, then drains that queue, parsing each frame's
 * header and routing its samples into the shared FrameTracker and FrameBuffer singletons.
 * enqueueFrame is the producer; processFrames is the consumer and walks each frame through a
 * length check, header decoding, lead-off tracking, per-status sequence-gap logging and storage.
 * For devices of type 3 it then pulls fixed-size sample blocks out of the buffer, filters them and
 * reports lead-off changes to the SDK session. start and stop own a single-thread executor that
 * runs EcgSyncTask every 40 ms.
 */
package app.ecg;

import android.text.TextUtils;

import com.nortevex.ble.utils.DebugLog;
import com.nortevex.ble.utils.SDCardUtil;
import com.nortevex.nortevex_sdk.SdkSession;
import com.nortevex.nortevex_sdk.bean.entity.ECGMIIData;
import com.nortevex.nortevex_sdk.service.NortevexBleService;

import ble.device.DeviceTypeUtil;
import common.LogLevels;
import tools.BleWriter;
import ble.session.CurrentDevicePrefs;
import ble.session.EcgFilter;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 蓝牙底层帧数据处理器
 * 接收蓝牙设备通过BLE传来的数据帧，对其进行处理
 */
public class FrameProcessor {
    public static ReentrantLock lock = new ReentrantLock();
    /**
     * Written by enqueueFrame and drained by processFrames, possibly from different threads, which
     * is why a lock-free concurrent queue is used.
     */
    public ConcurrentLinkedQueue<FrameData> frameQueue = new ConcurrentLinkedQueue<FrameData>();

    public ScheduledExecutorService executor = null;
    public volatile ConcurrentLinkedQueue<FrameData> pendingQueue = new ConcurrentLinkedQueue<FrameData>();
    public ScheduledFuture<?> future = null;
    public static volatile FrameProcessor instance;

    /**
     * Double-checked locking; the volatile instance field makes a fully built processor visible to
     * threads that skip the synchronized block.
     */
    public static FrameProcessor getInstance() {
        if (instance == null) {
            synchronized (FrameProcessor.class) {
                if (instance == null) {
                    instance = new FrameProcessor();
                }
            }
        }
        return instance;
    }

    public void clearFrames() {
        if (frameQueue != null) {
            if (frameQueue.size() > 0) {
                frameQueue.clear();
            }
        }
    }

    /**
     * Of the prefixes tested, only frames whose hex form starts with "55" are wrapped and queued;
     * the others pass silently. An exception thrown by FrameData for null or odd-length data is
     * printed here, so that frame is dropped.
     */
    public final void enqueueFrame(byte[] data) {
        try {
            String hex = BleWriter.bytesToHex(data);

            boolean isLongFrame = hex.startsWith("55");
            if (hex.startsWith("8") || hex.startsWith("9") || hex.startsWith("A") || isLongFrame) {
                if (isLongFrame) {
                    long currTime = System.currentTimeMillis();
                    FrameData frame = new FrameData(data, currTime, 8, true);
                    frameQueue.offer(frame);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Processes the queued frames every 40 ms until stop().
     */
    public void start() {
        // Stopping first means repeated start calls never leave an older executor running next to
        // the new one.
        stop();
        executor = Executors.newSingleThreadScheduledExecutor();
        // With a fixed delay, each run begins 40 ms after the previous one ends, so a slow run
        // never overlaps the next.
        future = executor.scheduleWithFixedDelay(new EcgSyncTask(this), 0, 40, TimeUnit.MILLISECONDS);
    }

    /**
     * cancel(true) interrupts a run in progress, and nulling the executor lets a later start build
     * a fresh one.
     */
    public void stop() {
        if (future != null) {
            future.cancel(true);
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Drains every frame currently queued; each frame has its own try, so an exception only drops
     * that frame, and a continue discards the already polled frame.
     */
    public static void processFrames(FrameProcessor processor) {
        FrameTracker tracker = FrameTracker.getInstance();
        FrameData frame;
        while ((frame = processor.frameQueue.poll()) != null) {
            try {
                // Attaches the FrameBuffer singleton on first use so every status branch below can
                // append to it.
                if (tracker.store == null) {
                    tracker.store = FrameBuffer.getInstance();
                }
                String currentDeviceName = CurrentDevicePrefs.getCurrentDeviceName();
                // Without a current device name the device type cannot be looked up, so the frame
                // is thrown away.
                if (TextUtils.isEmpty(currentDeviceName)) {
                    continue;
                }
                final int type = DeviceTypeUtil.getDeviceType(currentDeviceName);
                String newHex = BleWriter.bytesToHex(frame.data);
                String currentFrameHex = BleWriter.bytesToHex(frame.data).toUpperCase().trim();
                String startCommand = currentFrameHex.substring(0, 2);
                // Sample points after an 8-byte header, two bytes each: a 24-byte frame gives (24
                // - 8) / 2 = 8.
                int dataLen = (frame.data.length - 8) / 2;

                if (startCommand.startsWith("55")) {
                    byte lengthByteLow = frame.data[2];
                    byte[] lengthBytes = {0x00, lengthByteLow};
                    // The declared length is built from byte 2 alone.
                    int length = BleWriter.twoBytesToInt(lengthBytes);//55后面的数据长度
                    try {
                        // The declared length excludes 4 bytes, so a 24-byte frame must declare
                        // 20, which gives seqStep = (20 - 4) / 2 = 8 sample points.
                        if (length + 4 != frame.data.length) {//长帧数据包的length = data-4
                            DebugLog.e("f", "长帧，数据包异常：[定义长度:" + (length + 4) + ",实际数据帧长度:" + frame.data.length + ",采样点数:" + (length - 4) / 2 + "] " + currentFrameHex);
                            continue;
                        }
                    } catch (Exception e) {
                        SDCardUtil.writeErrorLog(e.getMessage(), e);
                        e.printStackTrace();
                    }
                    byte status = frame.data[3];
                    byte seqByte1 = frame.data[4];
                    byte seqByte2 = frame.data[5];
                    byte seqByte3 = frame.data[6];
                    byte seqByte4 = frame.data[7];

                    // The high nibble of byte 4 carries the lead-off flag, so it is masked off
                    // before bytes 4 to 7 form the sequence number; any nonzero value there means
                    // lead off.
                    byte[] arr = new byte[]{(byte) (seqByte1 & 0x0f), seqByte2, seqByte3, seqByte4};
                    int currentFrameSeq = BleWriter.bytesToInt(arr);
                    tracker.logDataChange(currentFrameSeq, dataLen);

                    int seqStep = (length - 4) / 2;
                    boolean leadOff = ((seqByte1 & 0xf0) >> 4 != 0);

                    // Status values other than 8, 9 and 10 change nothing in setFallOffState.
                    tracker.setFallOffState(status, leadOff);

                    // Each status keeps its own expected next sequence, so gaps are tracked per
                    // lead; for status 8 the expected value is only advanced, with no gap check.
                    if (status == 8) {
                        tracker.store.appendSeq8(currentFrameSeq, leadOff, 8, frame.data);
                        if (tracker.nextSeqType8 == -1) {
                            tracker.nextSeqType8 = currentFrameSeq;
                        }
                        tracker.nextSeqType8 = currentFrameSeq + seqStep;
                        tracker.frameCount = (tracker.frameCount + ((frame.data.length - 8) / 2));
                        if (tracker.startTime == 0) { // Check if starting
                            tracker.startTime = System.currentTimeMillis(); // Set start time
                        }
                        try {
                            long currTime = System.currentTimeMillis();
                            // Whole seconds elapsed; the rate is computed only after at least one
                            // full second, which keeps the divisor above zero.
                            currTime = (currTime - tracker.startTime) / 1000;
                            if (currTime > 0) {
                                long speed = (tracker.frameCount / ((System.currentTimeMillis() - tracker.startTime) / 1000));
                            }
                        } catch (Exception e) {

                        }
                    } else if (status == 9) {
                        tracker.store.appendSeq9(currentFrameSeq, leadOff, 8, frame.data);
                        if (tracker.nextSeqType9 == -1) {
                            tracker.nextSeqType9 = currentFrameSeq;
                        }
                        // Example: after frame 100 carrying 8 points, 108 is expected; a frame
                        // numbered 116 gives diff 8 and is logged as frame loss. The first frame
                        // seeds the expectation with its own number, so its diff is 0.
                        int diff = currentFrameSeq - tracker.nextSeqType9;
                        DebugLog.e("currentFrameSeq 0x09===dataLength===nextOffset==diffSeq==" + currentFrameSeq + ","
                                + dataLen + "," + seqStep + "," + diff);
                        if (dataLen != seqStep || diff != 0) {
                            String errorInfo = "丢帧=0x09====》,当前帧：" + currentFrameSeq + "，期望下一帧序号：" + tracker.nextSeqType9 + ",diff==" + diff + ",nextOffset==" + seqStep;
                            DebugLog.e(errorInfo);

                            SDCardUtil.writeBleLog(errorInfo, LogLevels.FRAME_LOSS_LOG);
                            SDCardUtil.writeBleLog("有问题数据===" + newHex, LogLevels.ERROR_DATA_LOG);
                        }
                        // The expectation moves on from the frame actually received, so one gap is
                        // logged only once.
                        tracker.nextSeqType9 = currentFrameSeq + seqStep;
                    } else if (status == 10) {
                        tracker.store.appendSeq10(currentFrameSeq, leadOff, 8, frame.data);
                        if (tracker.nextSeqType10 == -1) {
                            tracker.nextSeqType10 = currentFrameSeq;
                        }
                        int diff = currentFrameSeq - tracker.nextSeqType10;
                        DebugLog.e("currentFrameSeq 0x0a===dataLength===nextOffset==diffSeq==" + currentFrameSeq + "," + dataLen + "," + seqStep + "," + diff);
                        if (dataLen != seqStep || diff != 0) {
                            String errorInfo = "丢帧=0x0a====》,当前帧：" + currentFrameSeq + "，期望下一帧序号：" + tracker.nextSeqType10 + ",diff==" + diff + ",nextOffset==" + seqStep;
                            DebugLog.e(errorInfo);

                            SDCardUtil.writeBleLog(errorInfo, LogLevels.FRAME_LOSS_LOG);
                            SDCardUtil.writeBleLog("有问题数据===" + newHex, LogLevels.ERROR_DATA_LOG);
                        }
                        tracker.nextSeqType10 = currentFrameSeq + seqStep;
                    }

                    // 获取滤波句柄
                    int filterHandler = NortevexBleService.getFilterHandler();
                    // The frame has already been appended to the store above; a negative handle
                    // only skips filtering and emission on this pass.
                    if (filterHandler < 0) {
                        DebugLog.e("filterHandler is not valid");
                        continue;
                    }

                    // Only type 3 devices emit filtered blocks: 500 samples per block on high-rate
                    // devices, otherwise 8.
                    if (type == 3) {
                        int count = 500;
                        if (!DeviceTypeUtil.isHighRate(currentDeviceName)) {
                            count = 8;
                        }
                        FrameBuffer.ApplicationComponent entry;
                        // Keeps pulling blocks of count samples until pollSamples returns null.
                        while ((entry = tracker.store.pollSamples(count)) != null) {
                            // Copies exactly count values from the entry into a fresh array for
                            // the filter.
                            int[] emitSamples = new int[count];
                            for (int i = 0; i < count; i++) {
                                emitSamples[i] = entry.samples[i];
                            }
                            int[] ecg = EcgFilter.getInstance().filterEcg(emitSamples, filterHandler);
                            SdkSession sdkSession = SdkSession.SingletonHolder.instance;
                            // The session gets the filtered block only when the lead-off flag
                            // differs from the last value reported. lastLeadOff changes only here,
                            // so a change seen while disconnected is reported on the next
                            // connected block.
                            if (BleWriter.isConnected(sdkSession.context)) {
                                //导联脱落状态变化时回调
                                if ((leadOff != tracker.lastLeadOff)) {
                                    tracker.lastLeadOff = leadOff;
                                    ECGMIIData data = new ECGMIIData(ecg, leadOff);
                                    sdkSession.onLeadChanged(data);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
