/*
 * Drives the supplementary transfer of ECG data for the range [startOffset, endOffset] that the
 * host reports. setRange validates the range, stops OffsetSyncTask's paging, requests the first
 * missing pieces based on the DBEcgOffset records stored for the current custodyNo, and starts a
 * one-second timer. Each tick of periodicCheck ends the run if one stored record covers the whole
 * range; otherwise it recomputes progress and, on every other tick, calls requestMissingData to
 * request the gaps between stored records. Requests pass through shouldRequest's rate limit and go
 * out as one of two BLE command formats chosen by host version type. finish stops the timer, sets
 * PacketState.state to 2 only once, and moves on to CRC verification or completion.
 */
package app.ecg.sync;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.nortevex.ble.core.LogStringBuilder;
import com.nortevex.ble.core.StringPadUtil;
import com.nortevex.ble.core.NortevexBleCommandUtil;
import com.nortevex.ble.core.base.NortevexBleManager;
import com.nortevex.ble.core.base.NortevexProductManager;
import com.nortevex.ble.scanner.ExceptionLogBuilderUtil;
import com.nortevex.ble.scanner.ExceptionMessageUtil;
import com.nortevex.ble.utils.SDCardUtil;
import com.nortevex.nortevex_sdk.SdkSession;
import com.nortevex.nortevex_sdk.bean.entity.DBEcgOffset;

import common.LogLevels;
import common.PacketState;
import ble.command.BleCommandBuilder;
import tools.BleLogger;
import tools.BleWriter;
import ble.session.OrderRepository;
import ble.session.VersionChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.litepal.LitePal;

/**
 * 负责补传请求调度。
 * 每秒定时检查一次
 * 直至完成全部数据的补传和进度为100%。
 */
public class SupplementRequester {
    // 单例模式
    public static class InstanceHolder {
        /**
         * Built once by the JVM's class initialization on first access to InstanceHolder, which
         * gives lazy, thread-safe creation of the single requester.
         */
        public static final SupplementRequester instance = new SupplementRequester();
    }

    /**
     * Read by periodicCheck. stopTimer resets it to 0, so after restartTimer the first tick (count
     * 0) already requests missing data, and after that every second tick does.
     */
    public int runCount = 1;//当前定时任务执行次数
    public float progress = -1;
    /**
     * Host version type cached by setRange. requestSegment picks its command format from this
     * value, while requestData asks VersionChecker again on each call.
     */
    public int deviceType;

    /**
     * Replaced on every restartTimer and shut down by stopTimer, so each run of the timer has its
     * own executor.
     */
    public ScheduledExecutorService executor;
    public ScheduledFuture<?> scheduledFuture;
    public long startOffset;
    /**
     * -1 marks an unset bound. setRange, checkExistingRecord and updateProgress treat -1 in either
     * bound as no valid range.
     */
    public long endOffset = -1;
    /**
     * Range and time of the last request that shouldRequest let through. The initial -1 values let
     * the first request pass.
     */
    public long lastRequestStart = -1;
    public long lastRequestEnd = -1;
    public long lastRequestTime = -1;


    /**
     * Entry point for a run, and every other method reads the startOffset and endOffset stored
     * here, so it must be called first.
     */
    public void setRange(long start, long end) {
        // 补传查漏逻辑说明：
        // 1、起止点无效时直接执行finish方法
        // 2、查询同户号下有无补传点，如果没有，就从[startOffset，endOffset]进行查漏；
        // 3、有补传点就查看有无覆盖此范围的点位，有就执行finish方法，没有就对取到的补传点位进行查漏，请求[startOffset，补传起始点.start]、[补传终点.end，endOffset]的数据
        // 4、补传过程中，每秒查看是否有新增的数据，有就追加到查漏逻辑中，没有就不处理
        // 5、当任意补传点包含了全部需要的起止区间时，补传结束，准备CRC校验
        startOffset = start;
        endOffset = end;
        // A result of -1 means no host info, as requestData treats it; the value decides the
        // command format in requestSegment.
        deviceType = VersionChecker.VersionCheckerHolder.INSTANCE.checkVersionSupported();
        // Written before validation, so PacketState holds the bounds even when the range is
        // rejected just below.
        PacketState.InstanceHolder.instance.startOffset = start;
        PacketState.InstanceHolder.instance.endOffset = endOffset;
        // 1️⃣ 检查合法性
        if (startOffset == -1 || endOffset == -1) {
            // finish still sets state 2 and posts startCrcVerify, even though no data was
            // requested.
            finish("未读取到起始点，直接结束");
            return;
        }
        if (startOffset > endOffset) {
            finish(LogStringBuilder.create("读取到起始点异常，起点：")
                    .append(startOffset)
                    .append("，结束：")
                    .append(endOffset)
                    .append("，直接结束")
                    .toString());
            return;
        }

        // 2️⃣ 初始化
        PacketState.InstanceHolder.instance.timestamp = System.currentTimeMillis();
        // The timestamp just stamped makes requestMissingData hold back its requests for the first
        // second after setRange, and OffsetSyncTask's own paging is halted before supplement
        // requests start.
        OffsetSyncTask.InstanceHolder.instance.stopped = true;
        OffsetSyncTask.InstanceHolder.instance.resetPaging();
        OffsetSyncTask.InstanceHolder.instance.stop();

        // 3️⃣ 查询补传点
        List<DBEcgOffset> dbEcgOffsets = null;
        // A null custodyNo leaves the list null, which is handled below the same way as having no
        // records.
        String custodyNo = SdkSession.SingletonHolder.instance.custodyNo;
        if (custodyNo != null) {
            dbEcgOffsets = LitePal.where("custodyNo = ?", custodyNo)
                    .order("start")
                    .find(DBEcgOffset.class);
        }

        String mac = SdkSession.SingletonHolder.instance.deviceMac;

        // Example: range 1000 to 5000 with no records calls requestSegment(mac, 1000, 4000), which
        // is a start and a length, not an end.
        if (dbEcgOffsets == null || dbEcgOffsets.isEmpty()) {
            // 无补传点：整段查漏
            requestSegment(mac, startOffset, endOffset - startOffset);
            restartTimer();
            return;
        }

        // 3️⃣ 有补传点
        if (dbEcgOffsets.size() == 1) {
            // A single record either covers the range, which ends the run, or leaves a head and/or
            // a tail to fetch.
            DBEcgOffset record = dbEcgOffsets.get(0);
            if (startOffset >= record.getStart() && endOffset <= record.getEnd()) {
                finish("所有数据处理完成");
                return;
            }
            // 补漏头部
            if (startOffset < record.getStart()) {
                // Example: range [1000, 5000] with record [2000, 4000] asks for start 1000 with
                // length 1000 here and start 4000 with length 1000 for the tail, each subject to
                // shouldRequest.
                requestSegment(mac, startOffset, record.getStart() - startOffset);
            }
            // 补漏尾部
            if (endOffset > record.getEnd()) {
                requestSegment(mac, record.getEnd(), endOffset - record.getEnd());
            }
            restartTimer();
        } else {
            // With several records nothing is requested here; the timer's first tick passes them
            // to requestMissingData, which merges them.
            restartTimer();
        }
    }

    /**
     * 定时检查查漏
     */
    private void periodicCheck() {
        // Exceptions are logged rather than rethrown, because an exception escaping a
        // scheduleWithFixedDelay task suppresses all later runs of it.
        try {
            // 1️⃣ 已经补全则结束
            if (checkExistingRecord()) {
                return;
            }
            updateProgress();
            // 2️⃣ 每两次执行才请求一次
            if (runCount % 2 == 0) {
                // Progress is recomputed on every tick, but requests are made only on even counts,
                // so the timer asks for data at most every two seconds.
                requestMissingData();
            }
            runCount++;
        } catch (Exception e) {
            SDCardUtil.writeBleLog(ExceptionMessageUtil.appendExceptionMessage(e,
                    ExceptionLogBuilderUtil.printStackTraceAndStart(e, "补传数据任务异常：")), LogLevels.supplement);
        }
    }

    // ===============================================================
    // 全局入口：请求缺失数据
    // ===============================================================
    public final void requestMissingData() {
        // Resets OffsetSyncTask's page offset, then has it merge and prune the stored records
        // using their count (-1 without a custodyNo) before gaps are computed. A failure there is
        // printed, and the gap search goes on with whatever records remain.
        OffsetSyncTask.InstanceHolder.instance.pageOffset = 0;
        // 合并校验点位
        String custodyNo = SdkSession.SingletonHolder.instance.custodyNo;
        int totalCount = -1;
        if (custodyNo != null) {
            totalCount = (int) LitePal.where("custodyNo = ?", custodyNo)
                    .count(DBEcgOffset.class);
        }
        try {
            OffsetSyncTask.InstanceHolder.instance.mergeOverlappingPage(totalCount);
            OffsetSyncTask.InstanceHolder.instance.removeNestedPage(totalCount);
            OffsetSyncTask.InstanceHolder.instance.removeIncludedPage(totalCount);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Checked after the merge calls, so a covering record left in the table ends the run
        // before any request.
        if (checkExistingRecord()) return;

        // 1️⃣ 获取补传点位
        String custodyNo2 = SdkSession.SingletonHolder.instance.custodyNo;
        List<DBEcgOffset> dbEcgOffsets = null;
        if (custodyNo2 != null) {
            dbEcgOffsets = LitePal.where("custodyNo = ?", custodyNo2)
                    .order("start")
                    .find(DBEcgOffset.class);
        }

        // Requests wait until PacketState.timestamp is at least one second old, counting from
        // setRange's stamp or any later update of it.
        if (System.currentTimeMillis() - PacketState.InstanceHolder.instance.timestamp < 1_000) {
            SDCardUtil.writeBleLog("数据仍在接收中，暂不请求", LogLevels.supplement);
            return;
        }

        SDCardUtil.writeBleLog("开始请求补传数据", LogLevels.supplement);
        String mac = SdkSession.SingletonHolder.instance.deviceMac;

        // 2️⃣ 没有补传点 -> 请求全部范围
        if (dbEcgOffsets == null || dbEcgOffsets.size() == 0) {
            // No records: the whole range is requested, passed as start and end.
            requestRange(mac, startOffset, endOffset);
            return;
        }

        // 3️⃣ 只有一个点 -> 处理缺漏
        if (dbEcgOffsets.size() == 1) {
            // One record: handled by the same head/tail/whole rules as a single merged range.
            processOffsets(mac, dbEcgOffsets);
            return;
        }

        // 4️⃣ 多个点 -> 合并 -> 检查缺漏
        String custodyNo3 = SdkSession.SingletonHolder.instance.custodyNo;
        List<DBEcgOffset> allOffsets = null;
        if (custodyNo3 != null) {
            // Only the first 20 records by start take part in the merge.
            allOffsets = LitePal.where("custodyNo = ?", custodyNo3)
                    .order("start")
                    .offset(0).limit(20)
                    .find(DBEcgOffset.class);
        }
        // 排序
        Collections.sort(allOffsets, (o1, o2) -> (int) (o1.getStart() - o2.getStart()));
        //获取该户号的所有补传点位，并进行查漏补缺
        String deviceMac = SdkSession.SingletonHolder.instance.deviceMac;
        // With an empty deviceMac no gap is requested here; only the tail step at the end still
        // runs.
        if (!TextUtils.isEmpty(deviceMac)) {
            List<DBEcgOffset> mergedOffsets = new ArrayList<>();
            if (allOffsets != null && !allOffsets.isEmpty()) {
                final int size = allOffsets.size();
                // Greedy grouping: later records join the current group while their end lies less
                // than 61440 past the first record's start. Example: [0,30000], [35000,61000],
                // [65000,70000] gives [0,61000], because 61000 is under 61440 and 70000 is not,
                // and then [65000,70000] alone. A gap inside a group, such as 30000 to 35000, is
                // not requested.
                for (int current = 0; current < size; ) {
                    DBEcgOffset first = allOffsets.get(current);
                    int last = current;

                    //向前合并合法窗口
                    for (int next = current + 1;
                         next < size
                                 && (allOffsets.get(next).getEnd() - first.getStart()) < 61440L;
                         next++) {
                        last = next;
                    }

                    //如果有可合并点，创建合并点
                    if (last > current) {
                        // Built in memory only and used just for the gap search below; it is never
                        // saved.
                        DBEcgOffset merged = new DBEcgOffset();
                        merged.setStart(first.getStart());
                        merged.setEnd(allOffsets.get(last).getEnd());
                        mergedOffsets.add(merged);
                        current = last + 1;
                    } else {
                        // A record that starts no group is kept as it is.
                        mergedOffsets.add(first);
                        current++;
                    }
                }
            }
            // If everything merged into one range, processOffsets decides between head, tail,
            // whole range or finish.
            if (mergedOffsets.size() == 1) {
                processOffsets(deviceMac, mergedOffsets);
            } else {
                // The head before the first merged range, then the space between neighbouring
                // merged ranges, as [curr.end, next.start], where they do not touch.
                if (!mergedOffsets.isEmpty() && startOffset < mergedOffsets.get(0).getStart()) {
                    requestRange(deviceMac, startOffset, mergedOffsets.get(0).getStart());
                }
                // A gap is requested only where curr.end < next.start, so touching or overlapping
                // merged ranges yield no request. Each request passes through shouldRequest.
                for (int i = 0; i < mergedOffsets.size(); i++) {
                    if (i + 1 >= mergedOffsets.size()) break;  // 防止越界
                    DBEcgOffset curr = mergedOffsets.get(i);
                    DBEcgOffset next = mergedOffsets.get(i + 1);
                    if (curr.getEnd() < next.getStart()) {
                        requestRange(deviceMac, (int) curr.getEnd(), (int) next.getStart());
                    }
                }
            }
        }

        //获取最后缺的部分
        DBEcgOffset db = dbEcgOffsets.get(dbEcgOffsets.size() - 1);
        // The tail runs from the end of the last record in start order, in the unmerged list, to
        // endOffset. It is skipped when that end is not above 0 or is already at or past
        // endOffset.
        if (db.getEnd() > 0 && endOffset - db.getEnd() > 0) {
            requestRange(mac, db.getEnd(), endOffset);
        }
    }

    /**
     * 计算补传进度
     */
    public final void updateProgress() {
        // Progress is not computed while there is no current order or no valid range.
        if (OrderRepository.getInstance().getCurOrderData() == null) return;
        if (startOffset == -1 || endOffset == -1) return;
        long totalLength = endOffset - startOffset;
        long cachedLength = 0;
        try {
            String custodyNo = SdkSession.SingletonHolder.instance.custodyNo;
            List<DBEcgOffset> dbEcgOffsets = null;
            if (custodyNo != null) {
                dbEcgOffsets = LitePal.where("custodyNo = ?", custodyNo)
                        .order("start")
                        .find(DBEcgOffset.class);
            }
            // Only the part of each record inside [startOffset, endOffset] and not yet counted
            // (records are ordered by start) adds to the received length.
            long countedEnd = startOffset;
            // Example: range [100,1100] with records [0,300], [200,600], [900,2000] counts 100 to
            // 300 (200), then 300 to 600 (300), then 900 to 1100 (200), for 700 of 1000, which is
            // 70%.
            for (DBEcgOffset offset : dbEcgOffsets) {
                long from = Math.max(offset.getStart(), countedEnd);
                long to = Math.min(offset.getEnd(), endOffset);
                if (to > from) {
                    cachedLength += to - from;
                    countedEnd = to;
                }
            }
            // The cap keeps the percentage at or below 100.
            if (cachedLength > totalLength) {
                cachedLength = totalLength;
            }
            // 计算进度
            float percent = (float) cachedLength / totalLength * 100;
            SDCardUtil.writeBleLog("已收到补传数据长度：" + cachedLength
                    + "，主机数据长度：" + totalLength
                    + "，进度（补传）"
                    + String.format(Locale.US, "%.2f", percent) + "%", LogLevels.supplement);
            // reportProgress runs on the main looper, and it may call finish from there.
            new Handler(Looper.getMainLooper()).post(() -> reportProgress(percent));
        } catch (Exception e) {
            SDCardUtil.writeBleLog(ExceptionMessageUtil.appendExceptionMessage(e,
                    ExceptionLogBuilderUtil.printStackTraceAndStart(e, "补传进度异常： ")), LogLevels.supplement);
        }
    }

    /**
     * 重启定时器
     */
    public final void restartTimer() {
        // stopTimer runs first so only one timer exists. Initial delay 0 runs the first check at
        // once, and fixed delay starts each tick one second after the previous one ends, so ticks
        // never overlap.
        stopTimer();
        executor = Executors.newSingleThreadScheduledExecutor();
        scheduledFuture = executor.scheduleWithFixedDelay(this::periodicCheck, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * 处理单个补传点，执行查漏补缺
     *
     * @param mac         设备 mac
     * @param recordList 补传点缓存
     */
    public final void processOffsets(String mac, List<DBEcgOffset> recordList) {
        // Only the first record is read. Both callers in this class pass a list holding exactly
        // one record.
        DBEcgOffset record = recordList.get(0);
        // 1️⃣ 数据已完整
        if (record.getStart() <= startOffset && record.getEnd() >= endOffset) {
            finish("所有数据处理完成");
            return;
        }
        // 2️⃣ 补头部
        if (startOffset < record.getStart()) {
            // The record lies wholly after the range (for example range [100,500], record
            // [600,900]), so the whole range is requested and that record is deleted by id.
            if (endOffset <= record.getStart()) {
                requestData(Integer.MAX_VALUE, mac, startOffset, endOffset, false);
                LitePal.delete(DBEcgOffset.class, record.getId());
            } else if (endOffset <= record.getEnd()) {
                // The range ends inside the record, so only the head before record.start is
                // missing.
                requestData(Integer.MAX_VALUE, mac, startOffset, record.getStart(), false);
            } else {
                // The range sticks out on both sides, so the head and the tail after record.end
                // are both requested.
                requestData(Integer.MAX_VALUE, mac, startOffset, record.getStart(), false);
                requestData(Integer.MAX_VALUE, mac, record.getEnd(), endOffset, false);
            }
        }
        // 3️⃣ 补尾部
        else if (startOffset <= record.getEnd()) {
            // Here startOffset lies inside the record, so only a tail can be missing.
            if (endOffset > record.getEnd()) {
                requestData(Integer.MAX_VALUE, mac, record.getEnd(), endOffset, false);
            } else {
                finish("所有数据已处理完成");
            }
        }
        // 4️⃣ 补整段
        else {
            // The record lies wholly before the range, for example record [0,50] with range
            // [100,500].
            requestData(Integer.MAX_VALUE, mac, startOffset, endOffset, false);
        }
    }

    /**
     * 请求指定范围数据
     */
    public void requestRange(String mac, long start, long end) {
        // Takes an end, not a length. requestData derives the length after clamping.
        requestData(Integer.MAX_VALUE, mac, start, end, false);
    }

    /**
     * 请求指定范围数据
     */
    public void requestData(int step, String mac, long start, long end, boolean isTimeTask) {
        final String prefix = getLogPrefix(isTimeTask);
        try {
            if (!checkRange(start, end)) return;
            // All callers in this class pass Integer.MAX_VALUE as step, so usually only the
            // endOffset clamp below shortens the range. endOffset bounds the supplement's range
            // only; the background task's requests (isTimeTask) are bounded by its step.
            if (end - start > step) {
                end = start + step;
            }
            if (!isTimeTask) {
                end = Math.min(end, endOffset);
            }
            // Example: start 500, end 2000, endOffset 1500 gives end 1500 and length 1000. A start
            // beyond endOffset gives a negative length, and nothing is sent.
            long length = end - start;
            if (length < 0) {
                SDCardUtil.writeBleLog(prefix + "数据长度为" + length + "，小于0，不请求", LogLevels.supplement);
                return;
            }
            // 获取主机版本类型
            int hostVerType = VersionChecker.VersionCheckerHolder.INSTANCE.checkVersionSupported();
            // Host type -1 means the version is unknown, so no command format can be chosen.
            if (hostVerType == -1) {
                SDCardUtil.writeBleLog(prefix + "未获取到主机信息，不请求", LogLevels.supplement);
                return;
            }
            // The rate limit is checked last, so ranges rejected above do not use up the
            // one-per-second slot.
            if (!shouldRequest(start, end)) return;
            NortevexBleManager bleManager = NortevexProductManager.getInstance(SdkSession.SingletonHolder.instance.context).getNortevexBleManagerByMac(mac);
            // 根据类型发送请求
            if (hostVerType == 1) {
                if (!isTimeTask && end >= endOffset) {
                    end = endOffset;
                    length = end - start;
                }
                // Host type 1 uses the offset command; every other type uses the batch-data
                // command.
                writeOffsetCmd(prefix, bleManager, start, length);
            } else {
                writeBatchDataCmd(prefix, bleManager, start, length);
            }
            // 日志
            String log = prefix + "补传数据请求=>startOffset：" + start + ",endOffset：" + end + "，长度：" + length;
            // The same line goes to both the supplement log and the request log.
            SDCardUtil.writeBleLog(log, LogLevels.supplement);
            SDCardUtil.writeBleLog(log, LogLevels.request);

        } catch (Exception e) {
            e.printStackTrace();
            String error = ExceptionMessageUtil.appendExceptionMessage(e, new StringBuilder().append(prefix)
                    .append("补传数据请求失败=>startOffset：").append(start)
                    .append(",endOffset：").append(end).append("\nerror："));
            SDCardUtil.writeBleLog(error, LogLevels.supplement);
        }
    }

    /**
     * 检查是否已有完整记录
     */
    public final boolean checkExistingRecord() {
        // Looks for one stored record whose span contains the whole range. The bounds are passed
        // as strings, since LitePal's where arguments are strings. A true result means finish has
        // already run.
        if (startOffset == -1 || endOffset == -1) return false;

        String custodyNo = SdkSession.SingletonHolder.instance.custodyNo;
        DBEcgOffset record = null;
        if (custodyNo != null) {
            record = LitePal.where("custodyNo = ? and start <= ? and end >= ?",
                            custodyNo,
                            String.valueOf(startOffset),
                            String.valueOf(endOffset))
                    .findFirst(DBEcgOffset.class);
        }
        if (record != null) {
            finish("定时检查数据，已有完整记录，结束");
            return true;
        }
        return false;
    }
    /**
     * 获取日志前缀
     */
    public final String getLogPrefix(boolean isTimeTask) {
        return isTimeTask ? "后台定时任务：" : "结束监测单时：";
    }

    /**
     * 判断是否应发送请求
     */
    public final boolean shouldRequest(long start, long end) {
        // 限制请求频率（每秒最多1次）
        long now = System.currentTimeMillis();
        // Example: after an accepted request at t=0, everything is refused until t=1000. The same
        // start and end at t=1500 is still refused, while a different range at t=1500 or the same
        // one at t=2000 passes. Only accepted requests update the record fields.
        if (now - lastRequestTime < 1000) {
            SDCardUtil.writeBleLog("间隔时间太短，不请求", LogLevels.supplement);
            return false;
        }

        // 防止重复请求同一批数据（2秒内）
        if (start == lastRequestStart && end == lastRequestEnd &&
                (now - lastRequestTime) < 2000) {
            SDCardUtil.writeBleLog("同批量数据，2s内不请求", LogLevels.supplement);
            return false;
        }

        // 更新记录
        lastRequestStart = start;
        lastRequestEnd = end;
        lastRequestTime = now;
        return true;
    }

    public void writeOffsetCmd(String prefix, NortevexBleManager bleManager, long start, long length) {
        int seq = BleCommandBuilder.seq;
        // content = property(2) + startOffset(4) + length(4)
        byte[] property = BleWriter.shortToBytes((short) 0); // 属性位默认0
        byte[] startBytes = BleWriter.longToBytes(start);     // 起始点
        byte[] lengthBytes = BleWriter.longToBytes(length);   // 请求长度
        // 拼装 content 部分
        byte[] content = new byte[2 + 4 + 4];
        System.arraycopy(property, 0, content, 0, 2);
        System.arraycopy(startBytes, 0, content, 2, 4);
        System.arraycopy(lengthBytes, 0, content, 6, 4);
        // 构造完整包
        byte[] data = BleCommandBuilder.buildCommand((byte) 84, (byte) 56, content);
        bleManager.writeCmdData(data);
        BleWriter.logCommand(data);
        BleLogger.log(prefix + "补传数据");
    }


    /**
     * 完成补传
     */
    public final synchronized void finish(String logDetails) {
        // Synchronized so that calls from the timer thread and from the main-thread reportProgress
        // run one at a time. The state check then lets only the first call post startCrcVerify,
        // while stopTimer runs on every call.
        stopTimer();
        // 状态检查
        int curState = PacketState.InstanceHolder.instance.state;
        SDCardUtil.writeBleLog(StringPadUtil.pad("补传状态：", curState), LogLevels.supplement);
        if (curState == 2) return;
        PacketState.InstanceHolder.instance.state = 2;
        SDCardUtil.writeBleLog(logDetails, LogLevels.process);

        // Posted to the main looper, so verification starts there and not on the timer thread.
        new Handler(Looper.getMainLooper()).post(SupplementRequester::startCrcVerify);
    }

    public static void startCrcVerify() {
        // Host type 1 moves progress to 90 and hands the current order to CrcChecker. Any other
        // type goes straight to 100 and notifies completion asynchronously.
        AppContext appContext = AppContext.InstanceHolder.instance;
        int hostVerType = VersionChecker.VersionCheckerHolder.INSTANCE.checkVersionSupported();
        if (hostVerType == 1) {
            SdkSession.SingletonHolder.instance.pushProgress(90);
            SDCardUtil.writeBleLog("开始CRC校验，进度90%", LogLevels.process);
            // 校验订单
            // The callback is set before the check starts, so a quick check still reports.
            CrcChecker checker = CrcChecker.SingletonHolder.INSTANCE;
            checker.callback = new ServiceComponent(appContext);
            checker.start(OrderRepository.getInstance().getCurOrderData());
        } else {
            SdkSession.SingletonHolder.instance.pushProgress(100);
            SdkSession.SingletonHolder.instance.notifyFinishAsync();
        }
    }

    /**
     * 请求片段
     */
    public final void requestSegment(String mac, long start, long length) {
        // Example: start 100, length 900, endOffset 800 gives end 1000, which passes checkRange,
        // and the length is then clamped to 700.
        long end = start + length;
        if (!checkRange(start, end)) {
            return;
        }
        if (start < 0 || length < 0) {
            SDCardUtil.writeBleLog("起点或长度小于0，不请求，起点：" + start + "，长度：" + length, LogLevels.supplement);
            return;
        }
        if (end > endOffset) {
            length = endOffset - start;
        }
        SDCardUtil.writeBleLog(LogStringBuilder.create("FW版本")
                .append(VersionChecker.VersionCheckerHolder.INSTANCE.loadSystemVersion())
                .append("，请求startOffset=")
                .append(start)
                .append(",endOffset=").append(length == 0 ? endOffset : (start + length))
                .append("，数据长度=").append(length == 0 ? endOffset - start : length)
                .append("的数据").toString(), LogLevels.supplement);
        // A start at or past endOffset leaves a length of 0 or less, so nothing is sent. The log
        // line above shows endOffset when the length is 0.
        if (length <= 0) {
            SDCardUtil.writeBleLog("长度小于0，不请求，长度：" + length, LogLevels.supplement);
            return;
        }
        if (!shouldRequest(start, start + length)) {
            return;
        }
        NortevexBleManager bleManager = NortevexProductManager.getInstance(SdkSession.SingletonHolder.instance.context).getNortevexBleManagerByMac(mac);
        // 合法片段，进行请求
        if (deviceType == 1) {
            writeOffsetCmd(getLogPrefix(false), bleManager, start, length);
        } else {
            writeBatchDataCmd(getLogPrefix(false), bleManager, start, length);
        }
    }

    /**
     * 停止定时器并清理资源
     */
    public void stopTimer() {
        //重置次数
        runCount = 0;
        // cancel(true) interrupts a tick that is still running, and shutdown lets the executor's
        // thread end. The executor is not reused; restartTimer creates a new one.
        try {
            if (scheduledFuture != null && !scheduledFuture.isCancelled()) {
                scheduledFuture.cancel(true);
            }
            if (executor != null && !executor.isShutdown()) {
                executor.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 解析 byte[] 获取 start 和 end
    public final long[] parseOffsets(byte[] data) {
        // Bytes 5 to 9 and 10 to 14 are each read as a five-byte value with three zero bytes in
        // front, so data must be at least 15 bytes long.
        long start = BleWriter.bytesToLong(new byte[]{0, 0, 0, data[5], data[6], data[7], data[8], data[9]});
        long end = BleWriter.bytesToLong(new byte[]{0, 0, 0, data[10], data[11], data[12], data[13], data[14]});

        return new long[]{start, end};
    }


    /**
     * 上报进度
     */
    private void reportProgress(float progress) {
        // Clamps to 1..100, rounds to two decimals through a string, then maps into 10..90 and
        // truncates. Examples: 50 gives 50, 100 gives 90, 1 gives 10.8, which becomes 10. Only a
        // full 100 calls finish.
        progress = Math.max(progress, 1);
        progress = Math.min(progress, 100.0f);

        int progressValue = (int) ((Float.parseFloat(String.format(Locale.US, "%.2f", progress))) * 80 / 100.0f + 10);
        SdkSession.SingletonHolder.instance.pushProgress(progressValue);
        if (progress >= 100) {
            finish("补传进度完成，100%");
        }
    }

    public final void writeBatchDataCmd(String prefix, NortevexBleManager bleManager, long start, long length) {
        // Start and length are narrowed to int before conversion.
        byte[] batchDataWriteReq = NortevexBleCommandUtil.getBatchDataWriteReq((byte) 16, BleWriter.intToBytes((int) start), BleWriter.intToBytes((int) length));
        bleManager.writeCmdData(batchDataWriteReq);
        BleWriter.logCommand(batchDataWriteReq);
        BleLogger.log(prefix + "补传数据");
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }


    public final boolean checkRange(long start, long end) {
        // Rejects a negative start, an end of 0 or less, or an end before the start. An empty
        // range whose end is above 0 passes, and callers stop it through their own length checks.
        if (start < 0 || end <= 0 || end < start) {
            SDCardUtil.writeBleLog("起始点错误，start=" + start + ",end=" + end, LogLevels.supplement);
            return false;
        }
        return true;
    }
}
