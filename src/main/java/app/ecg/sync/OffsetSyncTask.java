/*
 * Keeps the stored DBEcgOffset byte ranges for the current custodyNo compact and asks the device
 * over BLE for bytes they do not cover yet. start() runs runSyncTask every 5 seconds on one
 * scheduler thread. Each run that finds an order with status 1 first calls advancePage, which
 * merges, then de-nests, then de-duplicates one 10-row page. It then calls requestMissingData,
 * which reads that same page through the shared pageOffset to ask for the file tail and the gaps
 * between ranges. requestRange sends every request, throttles them and resets hostLength, so a
 * version-1 tail request waits until hostLength holds a length again.
 */
package app.ecg.sync;

import android.text.TextUtils;

import com.nortevex.ble.core.LogStringBuilder;
import com.nortevex.ble.core.NortevexBleCommandUtil;
import com.nortevex.ble.core.base.NortevexBleManager;
import com.nortevex.ble.core.base.NortevexProductManager;
import com.nortevex.ble.scanner.ExceptionLogBuilderUtil;
import com.nortevex.ble.scanner.ExceptionMessageUtil;
import com.nortevex.ble.utils.DebugLog;
import com.nortevex.ble.utils.SDCardUtil;
import com.nortevex.nortevex_sdk.SdkSession;
import com.nortevex.nortevex_sdk.bean.entity.DBEcgOffset;
import com.nortevex.nortevex_sdk.bean.entity.OrderData;

import common.LogLevels;
import common.PacketState;

import ble.command.BleCommandBuilder;
import tools.BleLogger;
import tools.BleWriter;

import ble.session.CurrentDevicePrefs;
import ble.session.OrderRepository;
import ble.session.VersionChecker;

import io.reactivex.Observable;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.litepal.LitePal;

/**
 * All paging and throttling state is held in public fields. The scheduler thread and RxJava timer
 * callbacks both change this state, so requestRange is synchronized.
 */
public class OffsetSyncTask {
    /**
     * Created by start(); stop() shuts it down.
     */
    public ScheduledExecutorService executor;
    /**
     * Handle of the repeating runSyncTask; stop() cancels it with interruption.
     */
    public ScheduledFuture<?> future;
    /**
     * Device file length in bytes, or -1 when unknown; version-1 requests need it to be 0 or more,
     * and every request sent resets it to -1.
     */
    public long hostLength = -1;
    /**
     * Total pages of 10 rows, recomputed only when page 1 is processed.
     */
    public int pageCount = 1;
    /**
     * 1-based page to process next; it may run one past pageCount, and advancePage wraps it back
     * to 1.
     */
    public int pageNumber = 1;
    /**
     * Range and time of the last sent request, used by requestRange to throttle.
     */
    public long lastStartIndex = -1L;
    public long lastEndIndex = -1L;
    public long lastRequestTime = -1L;
    /**
     * Row offset of the page advancePage last processed, (pageNumber - 1) * 10, also used by
     * requestMissingData.
     */
    public int pageOffset;
    public boolean stopped = false;

    public OffsetSyncTask() {
    }

    /**
     * Body of one scheduled run; exceptions are logged and swallowed because one escaping
     * scheduleWithFixedDelay would cancel all later runs.
     */
    private void runSyncTask() {
            try {
                if (stopped) {
                    return;
                }
                OrderData orderData = OrderRepository.getInstance().getCurOrderData();
                SDCardUtil.writeBleLog("定时拉数据任务：" + orderData, LogLevels.ERROR);
                // Only an order with status 1 is compacted or requested for.
                if (orderData == null || orderData.getStatus() != 1) {
                    return;
                }
                // Compaction runs before the foreground check, so ranges keep being tidied even in
                // runs that request nothing.
                advancePage();
                if (BleWriter.isAppInForeground(SdkSession.SingletonHolder.instance.context)
                        && SdkSession.SingletonHolder.instance.statusFlag == 0) {
                    SDCardUtil.writeBleLog("后台定时任务：应用在前台，但已设置不拉取数据，不请求", LogLevels.INFO);
                    // Drops the known length so a stale value is not used once requesting resumes.
                    hostLength = -1;
                    return;
                }
                requestMissingData();
            } catch (Exception e) {
                SDCardUtil.writeBleLog(ExceptionMessageUtil.appendExceptionMessage(e,
                        ExceptionLogBuilderUtil.printStackTraceAndStart(e, "定时拉数据任务异常：")), LogLevels.ERROR);
            }
    }

    // 第一步：先分页获取数据（每页10条），把定位合并放在这里
    public final void mergeOverlappingPage(int pageSize) {
        // A null custodyNo or an empty page resets paging to page 1 without merging.
        int offset = pageOffset;
        String custodyNo = SdkSession.SingletonHolder.instance.custodyNo;
        List<DBEcgOffset> allRecords = custodyNo == null ? null : LitePal.where("custodyNo = ?", custodyNo).offset(offset).limit(pageSize).find(DBEcgOffset.class);
        if (allRecords == null || allRecords.isEmpty()) {
            resetPaging();
            return;
        }
        mergeOverlapping(allRecords);
    }

    // 分页处理数据，每页10条，每次调用处理一页
    public void advancePage() {
        //2.2：判断是否已过最后一页，过了就回到第一页
        if (pageNumber > pageCount) {
            // E.g. pageNumber 4 with pageCount 3 restarts at page 1.
            pageNumber = 1;
        }
        //1.1：从第一页取总数
        if (pageNumber == 1) {
            String custodyNo = SdkSession.SingletonHolder.instance.custodyNo;
            // A null custodyNo gives -1, treated like an empty table.
            long totalCount = custodyNo == null ? -1 : LitePal.where("custodyNo = ?", custodyNo).count(DBEcgOffset.class);
            // 计算总页数
            if (totalCount <= 0) {
                // With no rows, pageNumber stays 1 and pageOffset keeps its old value.
                return;
            }
            // Ceiling of totalCount / 10: 10 rows give 1 page, 11 give 2, and 25 give (24 / 10) +
            // 1 = 3.
            pageCount = (int) ((totalCount - 1) / 10 + 1);
        }
        //2.1：计算当前页的偏移量
        pageOffset = (pageNumber - 1) * 10;
        // The three passes run in order and each re-reads the page, because rows deleted by an
        // earlier pass shift which rows fall at this offset; an exception skips the remaining
        // passes but the page still advances.
        try {
            mergeOverlappingPage(10);
            removeNestedPage(10);
            removeIncludedPage(10);
        } catch (Exception e) {
            e.printStackTrace();
        }
        pageNumber++;
    }

    /**
     * Reads the same page that advancePage just compacted (or page 1 if a pass reset paging),
     * because pageOffset is not changed after the increment.
     */
    public final void requestMissingData() {
        // 0x1000 * 15 = 61440 bytes, the most one run asks for across the tail and the gaps.
        final int MAX_CONTINUOUS_REQUEST_LENGTH = 0x1000 * 15;
        final int PAGE_SIZE = 10;
        OrderData orderData = OrderRepository.getInstance().getCurOrderData();
        if (orderData != null && orderData.getStatus() != 1) {
            SDCardUtil.writeBleLog(LogStringBuilder.create("后台定时任务：非监测中状态：")
                    .append(orderData.getStatus()).append("，不请求").toString(), LogLevels.INFO);
            return;
        }
        String currentDeviceMac = CurrentDevicePrefs.getCurrentDeviceMac();
        if (TextUtils.isEmpty(currentDeviceMac)) {
            SDCardUtil.writeBleLog("后台定时任务：Empty mac，不请求", LogLevels.INFO);
            return;
        }
        // 封装当前页计算的偏移量和查询限制
        int offset = pageOffset;
        int limit = PAGE_SIZE;
        String custodyNo = SdkSession.SingletonHolder.instance.custodyNo;
        List<DBEcgOffset> data = custodyNo == null ? null : LitePal.where("custodyNo = ?", custodyNo).offset(offset).limit(limit).find(DBEcgOffset.class);
        int hostVersion = VersionChecker.VersionCheckerHolder.INSTANCE.checkVersionSupported();
        // -1 means the host version is unknown; a firmware-read command is written (when a manager
        // exists for the MAC) and nothing is requested this run.
        if (hostVersion == -1) {
            NortevexBleManager manager = NortevexProductManager.getInstance(SdkSession.SingletonHolder.instance.context).getNortevexBleManagerByMac(currentDeviceMac);
            byte[] msg = NortevexBleCommandUtil.getFWReadReq((byte) 64);
            if (manager != null) {
                manager.writeCmdData(msg);
            }
            BleWriter.logCommand(msg);
            BleLogger.log("后台定时任务读取FW版本");
            SDCardUtil.writeBleLog("后台定时任务：未获取到主机版本，不请求", LogLevels.INFO);
            return;
        }
        //判断上一批补传数据接收完成，才允许下一批数据的请求
        long sinceLastPacket = System.currentTimeMillis() - PacketState.InstanceHolder.instance.timestamp;
        // Waits until 300 ms have passed since the last packet, so a new batch is not asked for
        // while the previous one is still arriving.
        if (sinceLastPacket < 300) {
            SDCardUtil.writeBleLog("后台定时任务：距收到主机最后一笔补传数据" + sinceLastPacket + "ms，不足300ms，不请求", LogLevels.INFO);
            return;
        }
        // Bytes asked for at the file tail this run; it stays 0 unless the version is 1, so other
        // versions only fill gaps.
        long lastEndLen = 0;
        if (hostVersion == 1) {
            // The length-read command goes out on every version-1 run, before hostLength is
            // checked; the checks below use whatever value hostLength already holds.
            byte[] msg = BleCommandBuilder.build((byte) 0x39, 0);
            BleWriter.logCommand(msg);
            BleLogger.log("定时读取文件长度");
            NortevexBleManager manager = NortevexProductManager.getInstance(SdkSession.SingletonHolder.instance.context).getNortevexBleManagerByMac(currentDeviceMac);
            if (manager != null) {
                manager.writeCmdData(msg);
            }
            if (hostLength < 0) {
                SDCardUtil.writeBleLog("后台定时任务：未获取到文件长度，不请求", LogLevels.INFO);
                return;
            } else {
                String orderLogPath = OrderRepository.getInstance().getOrderLogPath(orderData);
                File file = new File(orderLogPath);
                // A local log file as long as the host file means nothing is missing.
                if (file.exists() && file.length() == hostLength) {
                    SDCardUtil.writeBleLog("后台定时任务：主机文件长度等于本地文件长度，不请求", LogLevels.INFO);
                    return;
                }
            }
            // The last 0x2000 = 8192 bytes of the host file are never requested, so a shorter file
            // has nothing to ask for.
            if (hostLength < 0x2000) {
                SDCardUtil.writeBleLog(LogStringBuilder.create("后台定时任务：主机数据量太小，")
                        .append(hostLength).append("，不请求").toString(), LogLevels.INFO);
                return;
            }
            if (data == null || data.isEmpty()) {
                // With no stored ranges on this page, the first 8192 bytes are asked for;
                // requestRange sends this only if hostLength is at least 16384, since 8192 must
                // not exceed hostLength - 8192.
                requestRange(currentDeviceMac, 0, 0x2000);
                return;
            } else {
                // Taken before the sort, so this is the last row in query order, not necessarily
                // the one with the highest start.
                DBEcgOffset last = data.get(data.size() - 1);
                Collections.sort(data, (a, b) -> (int) (a.getStart() - b.getStart()));
                long expectTailEndLen = 0x2000;
                long tailEndLen = hostLength - expectTailEndLen;//文件数据区域
                long remainRequestLen = 0;
                // E.g. hostLength 100000 gives tailEndLen 91808; with last end 20000 the remainder
                // of 71808 is capped to 61440, so 20000..81440 is requested.
                if (last.getEnd() > 0 && last.getEnd() <= tailEndLen) {
                    remainRequestLen = tailEndLen - last.getEnd();
                    if (remainRequestLen > MAX_CONTINUOUS_REQUEST_LENGTH) {
                        remainRequestLen = MAX_CONTINUOUS_REQUEST_LENGTH;
                    }
                    if (remainRequestLen > 0) {
                        requestRange(currentDeviceMac, last.getEnd(), (last.getEnd() + remainRequestLen));
                    } else {
                        SDCardUtil.writeBleLog("后台定时任务：已接近尾部，不请求", LogLevels.INFO);
                    }
                } else {
                    SDCardUtil.writeBleLog("后台定时任务：已接近尾部，不请求", LogLevels.INFO);
                }
                // An ended range past tailEndLen, or one at 0, leaves 0 here, so the gap scan gets
                // the whole budget.
                lastEndLen = remainRequestLen;
            }
        }
        DebugLog.d("lastEndLen " + lastEndLen + ",reqMaxLen " + MAX_CONTINUOUS_REQUEST_LENGTH);
        // The tail used the whole budget, so no gaps are asked for this run.
        if (lastEndLen == MAX_CONTINUOUS_REQUEST_LENGTH) {
            return;
        }
        // data is null only when custodyNo is null.
        if (data == null) {
            return;
        }
        Collections.sort(data, (a, b) -> (int) (a.getStart() - b.getStart()));
        requestGaps(data, lastEndLen);
    }

    public final void resetPaging() {
        // Back to page 1 of 1; the next advancePage recounts the rows.
        this.pageOffset = 0;
        this.pageNumber = 1;
        this.pageCount = 1;
    }

    // 第三步：再分页获取数据（每页10条），把包含合并放在这里
    public final void removeIncludedPage(int pageSize) {
        // Same page read as in mergeOverlappingPage; an empty page resets paging.
        int offset = this.pageOffset;
        String custodyNo = SdkSession.SingletonHolder.instance.custodyNo;
        List<DBEcgOffset> allRecords = custodyNo == null ? null : LitePal.where("custodyNo = ?", custodyNo).offset(offset).limit(pageSize).find(DBEcgOffset.class);
        if (allRecords == null || allRecords.isEmpty()) {
            resetPaging();
            return;
        }
        removeIncluded(allRecords);
    }

    public final void mergeOverlapping(List<DBEcgOffset> list) {
        // For each row, finds a stored row that starts inside (start, end] and ends after end,
        // then extends this row over it.
        Collections.sort(list, (a, b) -> (int) (a.getStart() - b.getStart()));
        for (int i = 0; i < list.size(); i++) {
            DBEcgOffset current = list.get(i);
            // 找到与当前元素重叠、且结束位置更靠后的 DBEcgOffset 对象
            String custodyNo = SdkSession.SingletonHolder.instance.custodyNo;
            // E.g. current [100, 200] and stored [150, 300] match, so current becomes [100, 300]
            // and [150, 300] is deleted; only the first match is merged per row, and the rest wait
            // for later runs.
            DBEcgOffset next = custodyNo == null ? null : LitePal.where("custodyNo = ? and start > ? and start <= ? and end > ? and end > ?", custodyNo, String.valueOf(current.getStart()), String.valueOf(current.getEnd()), String.valueOf(current.getStart()), String.valueOf(current.getEnd())).findFirst(DBEcgOffset.class);
            if (next != null) {
                String currentCustodyNo = SdkSession.SingletonHolder.instance.custodyNo;
                // 确认当前元素仍在数据库中
                DBEcgOffset stored = currentCustodyNo == null ? null : LitePal.where("custodyNo = ? and start = ? and end = ?", currentCustodyNo, String.valueOf(current.getStart()), String.valueOf(current.getEnd())).findFirst(DBEcgOffset.class);
                if (stored != null) {
                    current.setStart(current.getStart());
                    current.setEnd(next.getEnd());
                    // current was loaded from the database, so save() updates its row.
                    current.save();//数据合并
                    LitePal.delete(DBEcgOffset.class, next.getId());
                }
            }
        }
    }

    public final void removeIncluded(List<DBEcgOffset> list) {
        Collections.sort(list, (a, b) -> (int) (a.getStart() - b.getStart()));
        for (int i = 0; i < list.size(); i++) {
            DBEcgOffset current = list.get(i);
            // 找到包含当前元素的 DBEcgOffset 对象
            String custodyNo = SdkSession.SingletonHolder.instance.custodyNo;
            // Matches a row starting strictly before current and ending at or after its end, e.g.
            // [100, 250] for current [150, 200]; current is then deleted.
            DBEcgOffset next = custodyNo == null ? null : LitePal.where("custodyNo = ? and start < ? and end >= ?", custodyNo, String.valueOf(current.getStart()), String.valueOf(current.getEnd())).findFirst(DBEcgOffset.class);
            if (next != null) {
                String currentCustodyNo = SdkSession.SingletonHolder.instance.custodyNo;
                // 确认当前元素仍在数据库中
                DBEcgOffset stored = currentCustodyNo == null ? null : LitePal.where("custodyNo = ? and start = ? and end = ?", currentCustodyNo, String.valueOf(current.getStart()), String.valueOf(current.getEnd())).findFirst(DBEcgOffset.class);
                if (stored != null) {
                    DebugLog.d("DBManageTask merge be include ，curr start " + current.getStart() + "& end " + current.getEnd() + ", next start " + next.getStart() + " & end " + next.getEnd());
                    LitePal.delete(DBEcgOffset.class, current.getId());
                }
            }
        }
    }

    // 第二步：再分页获取数据（每页10条），把嵌套合并放在这里
    public final void removeNestedPage(int pageSize) {
        // Same page read as in mergeOverlappingPage; an empty page resets paging.
        int offset = this.pageOffset;
        String custodyNo = SdkSession.SingletonHolder.instance.custodyNo;
        List<DBEcgOffset> allRecords = custodyNo == null ? null : LitePal.where("custodyNo = ?", custodyNo).offset(offset).limit(pageSize).find(DBEcgOffset.class);
        if (allRecords == null || allRecords.isEmpty()) {
            resetPaging();
            return;
        }
        removeNested(allRecords);
    }

    /**
     * Scans neighbouring pairs of start-sorted ranges for holes and schedules a request for each
     * hole, within the 61440-byte budget that the tail request already used lastEndLen of.
     */
    public final void requestGaps(List<DBEcgOffset> list, long lastEndLen) {
        String currentDeviceMac = CurrentDevicePrefs.getCurrentDeviceMac();
        if (TextUtils.isEmpty(currentDeviceMac)) {
            return;
        }
        long reqMaxLen = 0x1000 * 15;
        Map<Long, Long> reqMaps = new HashMap<>();
        long reqTotalLen = 0;
        for (int i = 0; i < list.size(); i++) {
            if ((i + 1) >= list.size()) {
                break;
            }
            DBEcgOffset current = list.get(i);
            DBEcgOffset next = list.get(i + 1);
            //从最开始取 current end <  next start
            if (current.getEnd() < next.getStart()) {
                // The gap that reaches the 61440-byte budget (shared with the tail request) gets
                // what is left of it; later gaps wait for a later pass.
                if (reqTotalLen + next.getStart() - current.getEnd() + lastEndLen >= reqMaxLen) {//限制max
                    // E.g. lastEndLen 0 and gaps of 40000 then 30000: the first is taken whole
                    // (total 40000), and 40000 + 30000 passes 61440, so the second is asked for
                    // only up to its end + 21440.
                    reqMaps.put(current.getEnd(), current.getEnd() + reqMaxLen - lastEndLen - reqTotalLen);
                    break;
                }
                reqTotalLen += next.getStart() - current.getEnd();
                reqMaps.put(current.getEnd(), next.getStart());
            }
        }
        if (reqMaps.isEmpty()) {
            return;
        }
        int maxRequestInterval = 3000;
        // The requests are spread over 3000 ms, 3000 / gap count ms apart, e.g. at 1000, 2000 and
        // 3000 ms for 3 gaps. Each request still passes requestRange's checks.
        int averageTimePerReq = maxRequestInterval / reqMaps.size();
        int order = 0;
        // HashMap iteration order is unspecified, so the gaps are not necessarily requested in
        // offset order.
        for (Map.Entry<Long, Long> entry : reqMaps.entrySet()) {
            // Observable.timer emits on RxJava's computation scheduler by default, which is why
            // requestRange is synchronized.
            Observable.timer((long) averageTimePerReq * ++order, TimeUnit.MILLISECONDS).subscribe(aLong -> {
                requestRange(currentDeviceMac, entry.getKey(), entry.getValue());
            });
        }
    }

    public final void removeNested(List<DBEcgOffset> list) {
        Collections.sort(list, (a, b) -> (int) (a.getStart() - b.getStart()));
        for (int i = 0; i < list.size(); i++) {
            DBEcgOffset current = list.get(i);
            // 找到被当前元素包含的 DBEcgOffset 对象
            String custodyNo = SdkSession.SingletonHolder.instance.custodyNo;
            // Deletes the first row strictly inside current, starting after its start and ending
            // at or before its end, e.g. [150, 250] inside [100, 300].
            DBEcgOffset next = custodyNo == null ? null : LitePal.where("custodyNo = ? and start > ? and end <= ?", custodyNo, String.valueOf(current.getStart()), String.valueOf(current.getEnd())).findFirst(DBEcgOffset.class);
            if (next != null) {
                DebugLog.d("DBManageTask merge interval ，curr start " + current.getStart() + "& end " + current.getEnd() + ", next start " + next.getStart() + " & end " + next.getEnd());
                LitePal.delete(DBEcgOffset.class, next.getId());
            }
        }
    }

    /**
     * Applies every guard before sending; rejected calls are only logged, and the state is left
     * unchanged.
     */
    public final synchronized void requestRange(String mac, long start, long end) {
        if (end < 0) {
            SDCardUtil.writeBleLog("endIndex = " + end + "，不请求", LogLevels.INFO);
            return;
        }
        if (end - start <= 0) {
            SDCardUtil.writeBleLog("endIndex < startIndex，不请求", LogLevels.INFO);
            return;
        }
        // E.g. hostLength 100000 allows an end of at most 91808; an unknown length (-1) skips this
        // check.
        if (hostLength != -1 && end > hostLength - 0x2000) {
            SDCardUtil.writeBleLog("主机长度不满足，不请求", LogLevels.INFO);
            return;
        }
        // Any request less than 1000 ms after the last one sent is dropped.
        if (System.currentTimeMillis() - lastRequestTime < 1000) {
            SDCardUtil.writeBleLog("间隔时间太短，不请求", LogLevels.INFO);
            return;
        }
        // Repeating the same range needs 2000 ms; after the 1000 ms check, this only rejects the
        // 1000-2000 ms window.
        if (start == lastStartIndex && end == lastEndIndex) {
            if (System.currentTimeMillis() - lastRequestTime < 2000) {
                SDCardUtil.writeBleLog("同批量数据，2s内不请求", LogLevels.INFO);
                return;
            }
        }
        lastStartIndex = start;
        lastEndIndex = end;
        lastRequestTime = System.currentTimeMillis();
        SupplementRequester.InstanceHolder.instance.requestData(0x1000 * 15, mac, start, end, true);
        // Each request makes the next length-dependent one wait for a fresh hostLength.
        hostLength = -1;
    }

    /**
     * Cancels the scheduled runs and shuts down the executor; failures are only printed.
     */
    public void stop() {
        try {
            hostLength = -1;
            stopped = false;
            if (future != null && !future.isCancelled()) {
                future.cancel(true);
            }
            if (executor != null && !executor.isShutdown()) {
                executor.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void start() {
        // Stopping first means repeated start() calls never leave an older executor running.
        stop();
        // 创建定时任务执行器
        executor = Executors.newSingleThreadScheduledExecutor();

        // 延迟 2 秒后开始执行，每 5 秒执行一次
        future = executor.scheduleWithFixedDelay(this::runSyncTask, 2, 5, TimeUnit.SECONDS);
    }

    public static class InstanceHolder {
        /**
         * Shared instance, created when InstanceHolder is first loaded.
         */
        public static final OffsetSyncTask instance = new OffsetSyncTask();
    }
}
