/*
 * Checks an order's ECG log file in 2048-byte blocks, each ending in a four-byte CRC32 of the
 * preceding 2044 bytes, and stores failed ranges as CRCErrorRecord rows through LitePal. start
 * runs the scan on a new thread. When 1 to 50 status-0 rows exist for the session's custody
 * number, a single-thread scheduler calls processNextRecord every 4 seconds. Each call requests
 * the first pending range and, once 10 seconds have passed, re-checks it. scheduleTimer gives a
 * faster path that re-checks the current record 1 second after being called. processNextRecord,
 * onTimerTick and the scheduler swap share the instance lock.
 */
package app.ecg.sync;

import app.ecg.EcgDataHandler;
import app.file.FileChunkReader;
import common.LogLevels;
import ble.session.OrderRepository;

import com.nortevex.ble.core.LogStringBuilder;
import com.nortevex.ble.core.base.NortevexBleManager;
import com.nortevex.ble.core.base.NortevexProductManager;
import com.nortevex.ble.data.Data;
import com.nortevex.ble.scanner.StringConcatUtil;
import com.nortevex.ble.utils.DebugLog;
import com.nortevex.ble.utils.SDCardUtil;
import com.nortevex.nortevex_sdk.SdkSession;
import com.nortevex.nortevex_sdk.bean.entity.CRCErrorRecord;
import com.nortevex.nortevex_sdk.bean.entity.OrderData;

import io.reactivex.Observable;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.litepal.LitePal;

public class CrcChecker {
    /**
     * Handle of the fixed-delay job; processNextRecord cancels it once no status-0 rows remain.
     */
    public ScheduledFuture<?> scheduledFuture  = null;
    public OrderData orderData;           // 当前订单
    public CRCErrorRecord currentRecord;  // 当前块过程中发现的crc校验异常
    /**
     * Replaced on each scan that finds pending rows and set to null after the queue empties, so a
     * non-null value means a schedule may still be running.
     */
    public ScheduledExecutorService executor;

    /**
     * 当前状态
     * 0：未开始
     * 1：进行中
     * 2：完成
     */
    public int state;

    {
        state = 0;
    }

    public CrcCallback callback; // 回调接口

    /**
     * Set once from the pending row count after the scan; processNextRecord measures progress
     * against it while rows are consumed.
     */
    public int pendingCount; // 待补条数

    public static class SingletonHolder {
        /**
         * The constructor is public, so instances made outside this holder keep their own fields
         * and scheduler.
         */
        public static final CrcChecker INSTANCE = new CrcChecker();
    }

    public CrcChecker() {

    }

    // 设置后，校验完成或异常时会上报进度和结果
    public interface CrcCallback {
    }

    /**
     * 开始校验，在新线程中执行。补传进度通过 pushProgress 上报 90-100 段。
     */
    public CrcChecker start(OrderData orderData) {
        // start returns at once. orderData is assigned on the new thread right before the scan
        // because the records built in runCrcCheck read this.orderData.
        new Thread(() -> {
            this.orderData = orderData;
            runCrcCheck(orderData);
        }).start();
        return this;
    }

    public final void runCrcCheck(OrderData orderData) {
            state = 0;
            SDCardUtil.writeBleLog("开始CRC校验", LogLevels.BLE_LOG);
            String filePath = OrderRepository.getInstance().getOrderLogPath(orderData);
            if (filePath == null) {
                onCrcError("CRC校验：心电文件路径为空");
                return;
            }
            SDCardUtil.writeBleLog(StringConcatUtil.concat("心电文件路径：", filePath), LogLevels.BLE_LOG);

            File file = new File(filePath);
            if (!file.exists()) {
                onCrcError("CRC校验：心电文件不存在");
                return;
            }
            long fileLength = file.length();
            if (fileLength == 0) {
                onCrcError("CRC校验：心电文件数据错误，长度为0");
                return;
            }
            SDCardUtil.writeBleLog("CRC校验，文件长度：" + fileLength, LogLevels.BLE_LOG);

            final int chunkSize = 2048;
            long offset = 0;

            // 按2048字节分块校验
            for (; offset <= fileLength; ) {
                byte[] chunk = FileChunkReader.readFileChunk(offset, file, chunkSize);
                // isBlockValid passes any block that is null or not exactly 2048 bytes, so a
                // shorter tail block is never recorded.
                boolean result = isBlockValid(chunk);

                if (!result) {
                    // 存入错误结果记录表
                    CRCErrorRecord record = new CRCErrorRecord();
                    record.setCustodyNo(this.orderData.getCustodyNo());
                    record.setStart(offset);
                    // end is always start plus 2048, even for a tail block that stops earlier in
                    // the file.
                    record.setEnd(offset + chunkSize);
                    record.setStatus(0);
                    record.setCount(0);
                    record.setFillStartTime(0);

                    SdkSession sdkSession = SdkSession.SingletonHolder.instance;
                    if (sdkSession.custodyNo != null) {
                        // A row is saved only when no row with the same custody number, range,
                        // status 0 and count 0 exists, so repeating the scan adds no duplicate
                        // pending rows. Nothing is saved while the session has no custody number.
                        CRCErrorRecord existRecord = LitePal.where("custodyNo = ? and start = ? and end = ? and status = ? and count = ?",
                                        sdkSession.custodyNo, String.valueOf(record.getStart()), String.valueOf(record.getEnd()),
                                        String.valueOf(record.getStatus()), String.valueOf(record.getCount()))
                                .findFirst(CRCErrorRecord.class);
                        if (existRecord == null) {
                            record.save();
                        }
                    }
                }

                offset += chunkSize;
                if (offset >= fileLength) {
                    break;
                }
            }
            SdkSession sdkSession = SdkSession.SingletonHolder.instance;
            // Reads every status-0 row for the custody number, including rows left from earlier
            // runs, so pendingCount can exceed what this scan found. No custody number yields
            // null, which counts as finished.
            List<CRCErrorRecord> recordList = sdkSession.custodyNo == null ? null : LitePal.where("custodyNo = ? and status = ?",
                            sdkSession.custodyNo, String.valueOf(0))
                    .order("status")
                    .find(CRCErrorRecord.class);

            if (finishIfNoRecords(recordList)) return;

            pendingCount = recordList.size();
            SDCardUtil.writeBleLog(LogStringBuilder.create("发现CRC校验异常: ").append(pendingCount)
                    .append("处").toString(), LogLevels.BLE_LOG);

            // Above 50 pending rows no requests are sent. The rows stay at status 0 and completion
            // is reported as if none were found.
            if (pendingCount > 50) {
                SDCardUtil.writeBleLog("CRC校验异常超过50处，放弃不补", LogLevels.BLE_LOG);
                finishIfNoRecords(null);
                return;
            }
            // state 1 is what lets scheduleTimer arm its one-second check.
            state = 1;
            try {
                // Under the lock, so a run of the earlier schedule is not cut off mid-record.
                synchronized (this) {
                    // A schedule left from an earlier start is shut down before it is replaced.
                    if (executor != null) {
                        executor.shutdownNow();
                    }
                    executor = Executors.newSingleThreadScheduledExecutor();
                    // Initial delay 0 runs the first request immediately, and each later run
                    // starts 4 seconds after the previous one returns. Exceptions are caught
                    // inside the task because a thrown exception would suppress all later runs of
                    // a scheduled task.
                    scheduledFuture = executor.scheduleWithFixedDelay(() -> {
                        try {
                            processNextRecord();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, 0, 4, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Each call handles only the first pending row. It sends one request when the row has no
     * fillStartTime. Otherwise it waits until 10 seconds have passed since that time, then
     * re-checks the block and moves the row out of status 0, so the next call sees the following
     * row.
     */
    public final synchronized void processNextRecord() {
        // 消费队头
        SdkSession sdkSession = SdkSession.SingletonHolder.instance;
        List<CRCErrorRecord> errorRecordList = sdkSession.custodyNo == null ? null : LitePal.where("custodyNo = ? and status = ?", sdkSession.custodyNo, String.valueOf(0))
                .order("status")
                .find(CRCErrorRecord.class);

        if (finishIfNoRecords(errorRecordList)) {
            // 没有错误记录时终结任务
            // 重置所有状态变量为初始状态
            this.pendingCount = 0;
            this.currentRecord = null;
            this.orderData = null;
            // Clearing callback here means later runs report neither progress nor completion until
            // it is set again.
            this.callback = null;

            // 取消滚动定时任务
            if (this.scheduledFuture != null) {
                this.scheduledFuture.cancel(true);
            }

            // 释放定时任务线程池资源并重置引用，防止内存泄漏
            if (this.executor != null) {
                this.executor.shutdownNow();
                this.executor = null;
            }
            return;
        }

        int total = errorRecordList.size();

        // 计算并上报当前补传进度
        if (pendingCount > 0) {
            // 当前进度百分比：已处理记录数/总待补记录数
            int currentProgressPercent = (int) (((pendingCount - total) * 1.0f / pendingCount) * 100);
            // 映射到 90-100 段
            if (callback != null) {
                // Example: pendingCount 20 with 15 rows left gives 25 percent, and 25 * 10 / 100
                // in integer math is 2, so 92 is pushed. Progress stays between 90 and 100.
                int mappedProgress = 90 + (currentProgressPercent * 10 / 100);
                SdkSession.SingletonHolder.instance.pushProgress(mappedProgress);
                SDCardUtil.writeBleLog("CRC校验数据处理进度：" + currentProgressPercent + "%", LogLevels.BLE_LOG);
            }
        }

        CRCErrorRecord processRecord = errorRecordList.get(0);
        // 请求规则：当前是否已发送过，如果已经发送过，则检查距离发送是否超过10秒
        if (processRecord.getFillStartTime() == 0) {
            // 从未下发补包，发起请求
            processRecord.setFillStartTime(System.currentTimeMillis());
            // Saving the start time before sending means the request goes out once per row; later
            // calls take the else branch.
            processRecord.save();
            currentRecord = processRecord;
            // 发起请求
            NortevexBleManager nortevexBleManager = NortevexProductManager
                    .getInstance(SdkSession.SingletonHolder.instance.context).getNortevexBleManagerByMac(orderData.getDeviceHostMac());
            // No request is sent when no manager exists for the order's host MAC. The timestamp is
            // already saved, though, so the row still times out after 10 seconds and is
            // re-checked.
            if (nortevexBleManager != null) {
                String desc = LogStringBuilder.create("CRC请求起点：").append(processRecord.getStart())
                        .append("，长度：").append(2048).append("的数据").toString();
                SDCardUtil.writeBleLog(desc, LogLevels.BLE_LOG);
                SupplementRequester.InstanceHolder.instance.writeOffsetCmd("CRC请求：", nortevexBleManager, processRecord.getStart(), 2048L);
            }
        } else {
            // 已经下发过包，检查是否超时
            currentRecord = processRecord;
        }

        if (currentRecord == null) {
            // 这个分支应该不会进来
            return;
        }

        long timeInterval = System.currentTimeMillis() - currentRecord.getFillStartTime();
        DebugLog.d("timeInterval " + timeInterval);
        // With the 4-second schedule, a request sent at about 0 s is seen again at about 4 s and 8
        // s and decided at about 12 s.
        if (timeInterval > 10000) {
            // 超时后按当前数据重新校验：通过记为已补齐(1)，否则记为异常(2)
            int valid = isFileValid() ? 1 : 2;
            currentRecord.setStatus(valid);
            currentRecord.save();
        }
    }

    public final boolean isBlockValid(byte[] block) {
        boolean result = true;
        // A null block, or one of any other length, is treated as valid.
        if (block != null && block.length == 2048) {
            // 获取前2044字节
            byte[] payload = Arrays.copyOfRange(block, 0, 2044);
            // 获取后4字节的crc
            byte[] crcBytes = Arrays.copyOfRange(block, 2044, 2048);
            // 计算crc
            CRC32 crc32 = new CRC32();
            crc32.update(payload);
            long crc = crc32.getValue();
            // Data.unsignedBytesToLong builds the stored value from the last four bytes in the
            // order given. Any mismatch with the CRC32 of the first 2044 bytes fails the block.
            if (crc != Data.unsignedBytesToLong(crcBytes[0], crcBytes[1], crcBytes[2], crcBytes[3])) {
                result = false;
            }
        }
        return result;
    }

    public final boolean finishIfNoRecords(List<CRCErrorRecord> recordList) {
        // Returns true for a null or empty list whether or not a callback is set. Only with a
        // callback does it set state 2, push 100 and notify completion.
        if (recordList == null || recordList.size() == 0) {
            if (callback != null) {
                state = 2;
                // 上报进度 100 并异步通知完成
                SdkSession sdkSession = SdkSession.SingletonHolder.instance;
                sdkSession.pushProgress(100);
                sdkSession.notifyFinishAsync();
            }
            return true;
        }
        return false;
    }

    /**
     * 异常终止时调用：记录日志并通知失败。
     */
    public final void onCrcError(String errorMessage) {
        SDCardUtil.writeBleLog(StringConcatUtil.concat(".dat文件CRC校验异常：", errorMessage), LogLevels.BLE_LOG);
        // The failure is always logged. notifyEndFailed is called only when callback is set, and
        // state is left unchanged.
        if (callback != null) {
            SdkSession.SingletonHolder.instance.notifyEndFailed();
        }
    }

    public final boolean isFileValid() {
        if (currentRecord == null) {
            return false;
        }
        OrderData orderData = this.orderData;
        // Re-reads the current record's 2048 bytes from the order's log path, so it sees data
        // written since the scan.
        String logPath = OrderRepository.getInstance().getOrderLogPath(orderData);
        File logFile = new File(logPath);
        byte[] block = FileChunkReader.readFileChunk(currentRecord.getStart(), logFile, 2048);
        return isBlockValid(block);
    }

    /**
     * 补传进行中时，使用 RxJava 定时器在1秒后处理当前包的补传结果
     */
    public void scheduleTimer() {
        // State stays 1 until finishIfNoRecords sets 2 with a callback present.
        if (state != 1) {
            return;
        }
        // Observable.timer emits once after 1 second on RxJava's computation scheduler, then
        // onTimerTick runs under the instance lock.
        Observable.timer(1L, TimeUnit.SECONDS).subscribe(this::onTimerTick);
    }

    private synchronized void onTimerTick(Long tick) {
        // handleFileData is called before isFileValid reads the block back.
        EcgDataHandler.InstanceHolder.instance.handleFileData();
        if (currentRecord == null) {
            return;
        }
        SDCardUtil.writeBleLog(LogStringBuilder.create("当前包补传结束：").append(currentRecord.getStart())
                .append("，").append(currentRecord.getEnd()).toString(), LogLevels.BLE_LOG);
        // 校验通过则标记为已补齐
        if (isFileValid()) {
            currentRecord.setStatus(1);
            currentRecord.save();
        }
        // Calling processNextRecord right away moves on without waiting for the next 4-second run;
        // both methods hold the same lock.
        processNextRecord();
    }
}
