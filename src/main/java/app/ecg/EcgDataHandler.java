/*
 * Takes Bluetooth notification packets from the current order's device, filters them, and routes
 * them into three concurrent queues that separate drain methods later write into the order's log
 * file. onDataReceived only enqueues, except the old-version tap-event branch, which appends
 * straight to its own file. handleFileData, handleNormalQueue and handleFillQueue each open the
 * order log once, poll their queue until it is empty, and hand every packet to a per-packet
 * method. Positions come from the packets themselves, so packets arriving out of order still land
 * in place. Every write is recorded as a DBEcgOffset range through LitePal, merging adjacent
 * spans.
 */
package app.ecg;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.nortevex.ble.scanner.ExceptionLogBuilderUtil;
import com.nortevex.ble.scanner.ExceptionMessageUtil;
import com.nortevex.ble.utils.DebugLog;
import com.nortevex.ble.utils.SDCardUtil;
import com.nortevex.ble.utils.TimeUtils;
import com.nortevex.nortevex_sdk.SdkSession;
import com.nortevex.nortevex_sdk.bean.entity.DBEcgOffset;
import com.nortevex.nortevex_sdk.bean.entity.OrderData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.ecg.sync.CrcChecker;
import app.ecg.sync.SupplementRequester;
import common.LogLevels;
import common.PacketState;
import ble.session.OrderRepository;
import ble.session.VersionChecker;
import tools.BleWriter;

import org.litepal.LitePal;

/**
 * 心电数据处理类
 */
public class EcgDataHandler {

    /**
     * Start time string last seen, so startMillis is re-parsed only when the order's start time
     * text changes.
     */
    public String lastStartTime;
    /**
     * Old-version sample packets inside the time window, filled by onDataReceived and emptied by
     * handleNormalQueue.
     */
    public volatile ConcurrentLinkedQueue<byte[]> normalQueue = new ConcurrentLinkedQueue<>();
    /**
     * Old-version packets with bit 0x80 or 0x40 of byte 4 set, emptied by handleFillQueue.
     */
    public volatile ConcurrentLinkedQueue<byte[]> fillQueue = new ConcurrentLinkedQueue<>();
    /**
     * New-version packets whose byte 3 is -30, emptied by handleFileData.
     */
    public volatile ConcurrentLinkedQueue<byte[]> fileQueue = new ConcurrentLinkedQueue<>();
    /**
     * -1 means no start time parsed yet; checkSuspiciousData skips its check while it holds -1.
     */
    public long startMillis = -1;

    public static class InstanceHolder {

        /**
         * Created when InstanceHolder is first used, through Java class initialization.
         */
        public static final EcgDataHandler instance = new EcgDataHandler();
    }

    /**
     * 接收数据回调
     *
     * @param bytes 数据
     */
    public void onDataReceived(BluetoothDevice device, final byte[] bytes) {
        OrderData orderData = getCurrentOrder();
        if (orderData == null) {
            return;
        }
        // Only order statuses 1, 2 and 4 let a packet through; any other status drops it.
        if (orderData.getStatus() != 1 && orderData.getStatus() != 2 && orderData.getStatus() != 4) {
            return;
        }
        if (device == null) {
            return;
        }
        // The address comparison ignores case, so packets from any device other than the order's
        // host are dropped.
        if (!device.getAddress().equalsIgnoreCase(orderData.getDeviceHostMac())) {
            return;
        }
        if (bytes == null || bytes.length == 0) {
            return;
        }
        String hex = BleWriter.bytesToHex(bytes);
        if (TextUtils.isEmpty(hex)) {
            return;
        }
        // Read as the hex text from BleWriter.bytesToHex, the first byte must have a high digit of
        // 8, 9 or A, or be 55.
        if (!(hex.startsWith("8") || hex.startsWith("9") || hex.startsWith("A") || hex.startsWith("55"))) {
            return;
        }
        // Byte 3 is read by both branches below.
        if (bytes.length < 4) {
            return;
        }
        // -1 drops the packet, 1 selects the new-version file path, and any other value selects
        // the old-version path.
        int versionVerifyRes = VersionChecker.VersionCheckerHolder.INSTANCE.checkVersionSupported();
        if (versionVerifyRes == -1) {
            return;
        }
        // Runs before either branch, so startMillis reflects the current order before any sample
        // is checked.
        if (!TextUtils.isEmpty(orderData.getStartTime()) && !orderData.getStartTime().equals(lastStartTime)) {
            lastStartTime = orderData.getStartTime();
            startMillis = TimeUtils.string2Milliseconds(orderData.getStartTime());
        }
        if (versionVerifyRes == 1) {
            //新版本
            //文件数据包
            if (bytes[3] == -30) {
                fileQueue.offer(bytes);
                PacketState.InstanceHolder.instance.timestamp = System.currentTimeMillis();
            }
            //补传段心电数据
            if (isFillPacket(bytes)) {
                int info = bytes[4] & 0x80;
                // Checks the length first because byte 5 is read only here.
                if (bytes.length > 5) {
                    if (info == 0x80) {
                        if (bytes[5] == 0x01) {
                            //补传结束
                            CrcChecker.SingletonHolder.INSTANCE.scheduleTimer();
                        }
                    }
                }
            }
        } else {
            //老版本
            //获取拍一拍事件
            if (((bytes[3] & 0xff) == 225 || PacketState.InstanceHolder.instance.inProgress)
                    && (orderData.getStatus() == 2 || orderData.getStatus() == 4 || orderData.getStatus() == 1)) {
                if (bytes.length < 6) {
                    return;
                }
                StringBuilder stringBuilder = new StringBuilder("");
                if (bytes.length <= 0) {
                    DebugLog.d("拍一拍事件：" + null);
                } else {
                    // Builds a lowercase two-digit hex dump for the debug log;
                    // Integer.toHexString(10) gives "a", which is padded to "0a".
                    for (int i = 0; i < bytes.length; i++) {
                        int v = bytes[i] & 0xFF;
                        String hv = Integer.toHexString(v);
                        if (hv.length() < 2) {
                            stringBuilder.append(0);
                        }
                        stringBuilder.append(hv);
                    }
                    DebugLog.d("拍一拍事件：" + stringBuilder.toString());
                }
                // Byte 4 equal to 0x80 with byte 5 equal to 1 closes the event: inProgress is
                // cleared and nothing is written.
                if ((bytes[4] & 0xff) == 128 && (bytes[5] & 0xFF) == 1) {
                    SDCardUtil.writeEcgLog("拍一拍事件结束", LogLevels.ECG);
                    PacketState.InstanceHolder.instance.inProgress = false;
                    return;
                }
                // The header checks below read bytes 7 to 9, and the payload starts at byte 10.
                if (bytes.length < 10) {
                    return;
                }
                int dataType = bytes[7] & 0xff;
                if (dataType <= 0) {
                    return;
                }
                int startPort = bytes[8] & 0xff;
                if (startPort != 0) {
                    return;
                }
                int eventType = bytes[9] & 0xff;
                if (eventType != 3) {
                    return;
                }
                // Byte 7 gives 6-byte records, capped by what the packet holds; a 20-byte packet
                // with byte 7 equal to 3 gives min(10, 18) = 10 bytes.
                int dataLength = Math.min(bytes.length - 10, dataType * 6);
                byte[] dataBytes = new byte[dataLength];
                System.arraycopy(bytes, 10, dataBytes, 0, dataLength);
                //不区分补传、还是正式数据
                File ecgLogFile;
                OrderData currentOrder = getCurrentOrder();
                if (currentOrder == null) {
                    // With no current order, the file name falls back to "0003" with no custody
                    // number in front.
                    ecgLogFile = OrderRepository.getInstance().getEcgLogFile("0003");
                } else {
                    ecgLogFile = OrderRepository.getInstance().getEcgLogFile(currentOrder.getCustodyNo() + "_0003");
                }
                //追加写入拍一拍事件数据
                FileOutputStream outputStream = null;
                try {
                    // The directory and file are created before opening. A failed createNewFile is
                    // only printed, and the open below then fails into the catch.
                    File externalEcgLogDir = SDCardUtil.getExternalEcgLogDir();
                    if (!externalEcgLogDir.exists()) {
                        externalEcgLogDir.mkdirs();
                    }
                    if (!ecgLogFile.exists()) {
                        try {
                            ecgLogFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Opened in append mode, so each event's bytes go to the end after earlier
                    // events.
                    outputStream = new FileOutputStream(ecgLogFile.getPath(), true);
                    outputStream.write(dataBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Tap-event packets never reach the fill or normal queues.
                return;
            }
            //补传段心电数据
            if (isFillPacket(bytes)) {
                fillQueue.offer(bytes);
                PacketState.InstanceHolder.instance.timestamp = System.currentTimeMillis();
            } else {
                long startTime = TimeUtils.string2Milliseconds(orderData.getStartTime());
                //正式数据
                if (orderData.getStatus() == 1 && (System.currentTimeMillis() - startTime) <= LogLevels.TIME_WINDOW) {
                    normalQueue.offer(bytes);
                }
            }
        }
    }

    /**
     * 处理新版心电数据
     */
    public void handleFileData() {
        // Per-packet errors are caught inside handleFileSingleData, so an exception here comes
        // from opening or closing the log. Packets not yet polled stay queued for the next call.
        if (fileQueue == null || fileQueue.isEmpty()) {
            return;
        }
        OrderData orderData = getCurrentOrder();
        if (orderData == null) {
            return;
        }
        try {
            String orderLogPath = OrderRepository.getInstance().getOrderLogPath(orderData);
            if (TextUtils.isEmpty(orderLogPath)) {
                return;
            }
            RandomAccessFile randomAccessFile = new RandomAccessFile(orderLogPath, "rw");
            while (fileQueue.size() != 0) {
                byte[] bytes = fileQueue.poll();
                handleFileSingleData(orderData, randomAccessFile, bytes);
            }
            randomAccessFile.close();
        } catch (Exception e) {
            SDCardUtil.writeBleLog(ExceptionMessageUtil.appendExceptionMessage(e, ExceptionLogBuilderUtil.printStackTraceAndStart(e, "接收数据异常(handleFileData)：")), LogLevels.ERROR);
        }
    }

    /**
     * 处理正式心电数据
     */
    public void handleNormalQueue() {
        if (normalQueue == null || normalQueue.isEmpty()) {
            return;
        }
        OrderData orderData = getCurrentOrder();
        if (orderData == null) {
            return;
        }
        // Outside status 1 the queue is left untouched, so its packets wait rather than being
        // discarded.
        if (orderData.getStatus() != 1) {
            return;
        }
        //正式数据保存
        try {
            String orderLogPath = OrderRepository.getInstance().getOrderLogPath(orderData);
            if (TextUtils.isEmpty(orderLogPath)) {
                return;
            }
            RandomAccessFile randomAccessFile = new RandomAccessFile(orderLogPath, "rw");
            // Parsed once per drain and shared by every packet's delay check.
            long startTime = TimeUtils.string2Milliseconds(orderData.getStartTime());
            while (normalQueue.size() != 0) {
                byte[] bytes = normalQueue.poll();
                handleNormalSingleData(orderData, randomAccessFile, startTime, bytes);
            }
            randomAccessFile.close();
        } catch (Exception e) {
            SDCardUtil.writeBleLog(ExceptionMessageUtil.appendExceptionMessage(e, ExceptionLogBuilderUtil.printStackTraceAndStart(e, "接收数据异常(handleNormalEcgQueueData)：")), LogLevels.ERROR);
        }
    }

    /**
     * 处理后期补传的数据
     */
    public void handleFillQueue() {
        if (fillQueue == null || fillQueue.isEmpty()) {
            return;
        }
        OrderData orderData = getCurrentOrder();
        if (orderData == null) {
            return;
        }
        //补传数据保存
        try {
            String orderLogPath = OrderRepository.getInstance().getOrderLogPath(orderData);
            RandomAccessFile randomAccessFile = new RandomAccessFile(orderLogPath, "rw");
            while (fillQueue.size() != 0) {
                byte[] bytes = fillQueue.poll();
                handleFillPerData(orderData, randomAccessFile, bytes);
            }
            randomAccessFile.close();
        } catch (Exception e) {
            SDCardUtil.writeBleLog(ExceptionMessageUtil.appendExceptionMessage(e, ExceptionLogBuilderUtil.printStackTraceAndStart(e, "接收数据异常(handleFillEcgQueueData)：")), LogLevels.ERROR);
        }
    }

    /**
     * 计算数据序号
     */
    public int calculateSeq(byte[] bytes) {
        try {
            // Byte 4 holds the fill flags in its high bits, so only its low four bits join bytes 5
            // to 7 to form the starting sample index.
            return BleWriter.bytesToInt(new byte[]{(byte) (bytes[4] & 0x0F), bytes[5], bytes[6], bytes[7]});
        } catch (Exception e) {
            SDCardUtil.writeBleLog(ExceptionMessageUtil.appendExceptionMessage(e, ExceptionLogBuilderUtil.printStackTraceAndStart(e, "接收数据异常(calculateSeq)：")), LogLevels.ERROR);
        }
        return -1;
    }

    /**
     * 是否为补传数据
     */
    public boolean isFillPacket(byte[] bytes) {
        // Either bit 7 or bit 6 of byte 4 marks the packet. For example, 0xC0 or 0x40 returns
        // true, while 0x3F returns false. Byte 4 must exist.
        if ((bytes[4] & 0x80) == 0x80) {
            return true;
        } else if ((bytes[4] & 0x40) == 0x40) {
            return true;
        }
        return false;
    }

    /**
     * 计算无效起始下标
     */
    public int calculateInvalidStart(byte[] bytes) {
        try {
            // Only meaningful for packets with bit 0x80 set and byte 5 equal to 0, where bytes 6
            // to 9 hold the start index.
            return BleWriter.bytesToInt(new byte[]{bytes[6], bytes[7], bytes[8], bytes[9]});
        } catch (Exception e) {
            SDCardUtil.writeBleLog(ExceptionMessageUtil.appendExceptionMessage(e, ExceptionLogBuilderUtil.printStackTraceAndStart(e, "接收数据异常(calculateInvalidStart)：")), LogLevels.ERROR);
        }
        return -1;
    }

    /**
     * 计算无效数据长度
     */
    public int calculateInvalidLength(byte[] bytes) {
        try {
            // Bytes 10 to 13 of the same packet type give the number of samples in the invalid
            // range.
            return BleWriter.bytesToInt(new byte[]{bytes[10], bytes[11], bytes[12], bytes[13]});
        } catch (Exception e) {
            SDCardUtil.writeBleLog(ExceptionMessageUtil.appendExceptionMessage(e, ExceptionLogBuilderUtil.printStackTraceAndStart(e, "接收数据异常(calculateInvalidLength)：")), LogLevels.ERROR);
        }
        return -1;
    }

    /**
     * 计算文件偏移量
     */
    public static long calculateFileOffset(byte[] bytes) {
        try {
            // Bytes 5 to 8 give a byte offset into the log file, not a sample index.
            return BleWriter.bytesToLong(new byte[]{bytes[5], bytes[6], bytes[7], bytes[8]});
        } catch (Exception e) {
            SDCardUtil.writeBleLog(ExceptionMessageUtil.appendExceptionMessage(e, ExceptionLogBuilderUtil.printStackTraceAndStart(e, "接收数据异常(calculFileOffset)：")), LogLevels.ERROR);
        }
        return -1;
    }

    /**
     * 计算文件两字节长度
     */
    public static int calculateFileLength(byte[] bytes) {
        try {
            // Two zero bytes are put in front of bytes 9 and 10, so the result stays within 0 to
            // 65535 unless the packet is too short.
            return BleWriter.bytesToInt(new byte[]{0x00, 0x00, bytes[9], bytes[10]});
        } catch (Exception e) {
            SDCardUtil.writeBleLog(ExceptionMessageUtil.appendExceptionMessage(e, ExceptionLogBuilderUtil.printStackTraceAndStart(e, "接收数据异常(calculFileLen)：")), LogLevels.ERROR);
        }
        return -1;
    }

    /**
     * 保存无效数据
     */
    public void saveInvalidDataToFile(OrderData order, RandomAccessFile accessFile, int invalidStart, int invalidLength) {
        // Writes the marker short -32768 over every sample of the range, 4096 samples (8192 bytes)
        // per write. A length of 10000 from index 0 writes 4096 at 0, 4096 at 4096 and 1808 at
        // 8192. A zero or negative length still makes one pass with an empty write.
        if (invalidStart < 0) {
            return;
        }
        final int chunkSize = 4096;
        byte[] marker = BleWriter.shortToBytes((short) -32768);
        long remaining = Math.max(invalidLength, 0);
        int position = invalidStart;
        do {
            int count = (int) Math.min(remaining, chunkSize);
            byte[] channelBytes = new byte[count * 2];
            for (int i = 0; i < count; i++) {
                channelBytes[i * 2] = marker[0];
                channelBytes[i * 2 + 1] = marker[1];
            }
            saveDataToFile(order, accessFile, position, channelBytes);
            remaining -= count;
            // Stops before position could pass Integer.MAX_VALUE when advanced by count.
            if (remaining > 0 && position > Integer.MAX_VALUE - count) {
                break;
            }
            position += count;
        } while (remaining > 0);
    }

    /**
     * 补传单个数据处理
     */
    public void handleFillPerData(OrderData order, RandomAccessFile accessFile, byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return;
        }
        if (bytes.length < 6) {
            return;
        }
        try {
            //当前包补传结束标志
            int info = bytes[4] & 0x40;
            // Bit 0x80 takes priority over 0x40. A byte 5 of 1 is only logged, a byte 5 of 0
            // carries an invalid range, and any other value is ignored.
            if ((bytes[4] & 0x80) == 0x80) {
                if (bytes[5] == 0x01) {
                    SDCardUtil.writeBleLog("补传信息，当前包补传结束", LogLevels.FILL);
                } else if (bytes[5] == 0x00) {
                    // 获取无效数据区
                    int invalidStart = calculateInvalidStart(bytes);
                    int invalidLength = calculateInvalidLength(bytes);
                    // 将无效数据区保存到文件中
                    SDCardUtil.writeBleLog("补传信息，无效心电数据=>起始下标：" + invalidStart + "，数据长度：" + invalidLength, LogLevels.FILL);
                    // -1 is the parse-failure value of both helpers, so the range is skipped when
                    // either parse fails.
                    if (invalidStart != -1 && invalidLength != -1) {
                        saveInvalidDataToFile(order, accessFile, invalidStart, invalidLength);
                    }
                }
            } else if (info == 0x40) {
                //当前包有补传数据
                handleSingleData(order, accessFile, bytes, true);
            }
        } catch (Exception e) {
            SDCardUtil.writeBleLog(ExceptionMessageUtil.appendExceptionMessage(e, ExceptionLogBuilderUtil.printStackTraceAndStart(e, "接收数据异常(handleFillPerData)：")), LogLevels.ERROR);
        }
    }

    /**
     * 获取当前订单
     */
    public OrderData getCurrentOrder() {
        // Null when the repository has no current order; every caller checks for that.
        OrderData orderData = OrderRepository.getInstance().getCurOrderData();
        if (orderData == null) {
            orderData = OrderRepository.getInstance().getCurOrderData();
        }
        return orderData;
    }

    /**
     * 处理新版文件数据处理
     */
    public void handleFileSingleData(OrderData order, RandomAccessFile accessFile, byte[] bytes) {
        try {
            //获取文件offset
            long fileOffset = calculateFileOffset(bytes);
            // For statuses 2 and 4, offsets outside SupplementRequester's startOffset to endOffset
            // range are dropped, with -1 meaning that side is open.
            if (order.getStatus() == 2 || order.getStatus() == 4) {
                SupplementRequester supplementRequester = SupplementRequester.InstanceHolder.instance;
                long rangeStart = supplementRequester.startOffset;
                long rangeEnd = supplementRequester.endOffset;
                if (rangeStart != -1 && fileOffset < rangeStart) {
                    return;
                }
                if (rangeEnd != -1 && fileOffset > rangeEnd) {
                    return;
                }
            }
            if (fileOffset < 0) {
                return;
            }
            //获取文件数据有效长度
            int fileLength = calculateFileLength(bytes);
            if (fileLength < 0) {
                return;
            }
            //将文件中的数据有效内容写到磁盘，并保存本地offset
            accessFile.seek(fileOffset);
            // The payload starts at byte 12. A packet shorter than 12 plus fileLength makes write
            // throw, which the catch below logs.
            accessFile.write(bytes, 12, fileLength);
            // Syncing after every packet keeps each write on disk before its offset is recorded in
            // the database.
            accessFile.getFD().sync(); // 强制将数据立即刷新至磁盘
            // Here the recorded range is in bytes, because fileOffset and fileLength are byte
            // counts.
            saveOffsetRecord(order, (int) fileOffset, fileLength);
        } catch (Exception e) {
            SDCardUtil.writeBleLog(ExceptionMessageUtil.appendExceptionMessage(e, ExceptionLogBuilderUtil.printStackTraceAndStart(e, "接收数据异常(handleFileSingleData)：")), LogLevels.ERROR);
        }
    }

    /**
     * 正常数据处理的单个数据处理
     */
    public void handleNormalSingleData(OrderData order, RandomAccessFile accessFile, long startTime, byte[] bytes) {
        try {
            // Treats the file as 2-byte samples at 125 per second and converts to milliseconds. A
            // file of 180,000 bytes gives 720,000 ms. If 600,000 ms have passed since the start,
            // delayTime is 120,000, and the packet is dropped.
            long fileSecond = (accessFile.length() * 1000) / (125 * 2);
            long curSeconds = System.currentTimeMillis() - startTime;
            long delayTime = fileSecond - curSeconds;
            // 判断验证文件时长是否超过2分钟
            if (delayTime >= 120 * 1000) {
                SDCardUtil.writeEcgLog("文件时长超过监测时长2分钟：delayTime " + delayTime, LogLevels.ECG);
                return;
            }
            handleSingleData(order, accessFile, bytes, false);
        } catch (Exception e) {
            SDCardUtil.writeBleLog(ExceptionMessageUtil.appendExceptionMessage(e, ExceptionLogBuilderUtil.printStackTraceAndStart(e, "接收数据异常(handleNormalSingleData)：")), LogLevels.ERROR);
        }
    }

    /**
     * 处理单个数据
     */
    public void handleSingleData(OrderData order, RandomAccessFile accessFile, byte[] bytes, boolean isFillEcg) {
        if (bytes == null || bytes.length == 0) {
            return;
        }
        try {
            if (bytes.length < 8) {
                return;
            }
            //总数据长度
            int channelNum = (bytes.length - 8) / 2;
            //当前数据起始序号
            int channelStart = calculateSeq(bytes);
            if (channelStart == -1) {
                return;
            }
            // Only logs; the packet is still saved.
            checkSuspiciousData(channelStart, channelNum, bytes);
            int[] channels = new int[channelNum];
            for (int index = 0; index < channelNum; index++) {
                // Sample i is built from bytes 8+2i and 9+2i.
                channels[index] = BleWriter.bytesToShort(new byte[]{bytes[index * 2 + 8], bytes[index * 2 + 9]});
            }
            //格式化和存储数据
            saveSingleDataToFile(order, accessFile, channelStart, channels);
        } catch (Exception e) {
            SDCardUtil.writeBleLog(ExceptionMessageUtil.appendExceptionMessage(e, ExceptionLogBuilderUtil.printStackTraceAndStart(e, "接收数据异常(handleSingleData)：")), LogLevels.ERROR);
        }
    }

    /**
     * 保存单个数据（按下标定点写入）：每一个数据都使用short的16bit来进行存储
     */
    public void saveSingleDataToFile(OrderData order, RandomAccessFile accessFile, int channelStart, int[] channels) {
        try {
            // Turns the samples back into 2 bytes each with shortToBytes, matching the
            // 2-bytes-per-index layout saveDataToFile seeks by.
            byte[] channelBytes = new byte[channels.length * 2];
            for (int i = 0; i < channels.length; i++) {
                byte[] bytes = BleWriter.shortToBytes((short) channels[i]);
                channelBytes[i * 2] = bytes[0];
                channelBytes[i * 2 + 1] = bytes[1];
            }
            saveDataToFile(order, accessFile, channelStart, channelBytes);
        } catch (Exception e) {
            SDCardUtil.writeBleLog(ExceptionMessageUtil.appendExceptionMessage(e, ExceptionLogBuilderUtil.printStackTraceAndStart(e, "接收数据异常(saveSingleDataToFile)：")), LogLevels.ERROR);
        }
    }

    /**
     * Stores the received span from channelStart to channelStart plus channelLength. It does
     * nothing while SdkSession has no custodyNo, and it searches under the session's custodyNo.
     */
    public void saveOffsetRecord(OrderData order, int channelStart, int channelLength) {
        DBEcgOffset record = new DBEcgOffset();
        record.setCustodyNo(order.getCustodyNo());
        record.setStart(channelStart);
        record.setEnd(channelStart + channelLength);
        record.setStatus(1);
        //存入数据库
        SdkSession sdkSession = SdkSession.SingletonHolder.instance;
        String custodyNo = sdkSession.custodyNo;
        if (custodyNo != null) {
            DBEcgOffset covering = LitePal.where("custodyNo = ? and start <= ? and end >= ?",
                            custodyNo, String.valueOf(record.getStart()), String.valueOf(record.getEnd()))
                    .findFirst(DBEcgOffset.class);
            // A stored range that already contains the whole new span means nothing is written.
            // For example, [50,80] inside [0,150] is skipped.
            if (covering == null) {
                String currentCustodyNo = sdkSession.custodyNo;
                DBEcgOffset overlapping = null;
                if (currentCustodyNo != null) {
                    overlapping = LitePal.where("custodyNo = ? and start < ? and end >= ? and end < ?",
                                    currentCustodyNo, String.valueOf(record.getStart()), String.valueOf(record.getStart()), String.valueOf(record.getEnd()))
                            .findFirst(DBEcgOffset.class);
                }
                // A stored range that starts before the new start and ends inside the new span is
                // stretched to the new end, so [0,100] plus [100,150] becomes [0,150]. With no
                // such range, for example a new span of [200,250], a new row is saved.
                if (overlapping != null) {
                    overlapping.setStart(overlapping.getStart());
                    overlapping.setEnd(record.getEnd());
                    overlapping.save();
                } else {
                    record.save();
                }
            }
        }
    }

    public void checkSuspiciousData(int channelStart, int channelNum, byte[] bytes) {
        if (startMillis != -1) {
            // The bound is 37500 plus 125 per whole second since startMillis. At 60 s it is 45000,
            // so a packet starting at 44990 with 20 samples (reaching 45010) is logged.
            if (channelStart + channelNum > 37500 + ((System.currentTimeMillis() - startMillis) / 1000) * 125) {
                SDCardUtil.writeBleLog("疑似问题数据：序号：" + channelStart + "，长度：" + channelNum
                        + "，原始数据：" + BleWriter.bytesToHex(bytes), LogLevels.ECG);
            }
        }
    }

    /**
     * 保存数据
     */
    public void saveDataToFile(OrderData order, RandomAccessFile randomAccessFile, int channelStart, byte[] bytes) {
        if (order == null) {
            return;
        }
        try {
            // For statuses 2 and 4, indexes outside PacketState's startOffset to endOffset range
            // are dropped. Here both 0 and -1 mean that side is open.
            if (order.getStatus() == 2 || order.getStatus() == 4) {
                PacketState packetState = PacketState.InstanceHolder.instance;
                long rangeStart = packetState.startOffset;
                long rangeEnd = packetState.endOffset;
                if (rangeStart != 0 && rangeStart != -1 && channelStart < rangeStart) {
                    return;
                }
                if (rangeEnd != 0 && rangeEnd != -1 && channelStart > rangeEnd) {
                    return;
                }
            }
            if (channelStart < 0) {
                return;
            }
            //将数据写入文件
            randomAccessFile.seek(2 * channelStart);
            randomAccessFile.write(bytes);
            randomAccessFile.getFD().sync(); // 强制将数据立即刷新至磁盘
            //保存已接收文件下标
            saveOffsetRecord(order, channelStart, bytes.length / 2);
        } catch (Exception e) {
            SDCardUtil.writeBleLog(ExceptionMessageUtil.appendExceptionMessage(e, ExceptionLogBuilderUtil.printStackTraceAndStart(e, "接收数据异常(saveDataToFile)：")), LogLevels.ERROR);
        }
    }
}
