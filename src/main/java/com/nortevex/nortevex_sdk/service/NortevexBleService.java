/*
 * Android service that registers itself as the connect-and-data callback of every known BLE
 * manager when created. It then starts three fixed-delay tasks on a two-thread scheduler.
 * Connection events update SdkSession and the BLE_IS_CONNECTED preference, and on ready it queues
 * three read commands. Incoming packets split on the first byte: 0x5a replies are decoded by
 * command ID into session fields and sync state, and all others feed the ECG pipeline. A confirmed
 * start launches the heartbeat and the sync, frame and drain tasks.
 */
package com.nortevex.nortevex_sdk.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.nortevex.ble.core.NortevexBleCommandUtil;
import com.nortevex.ble.core.NortevexConnectAndDataCallBack;
import com.nortevex.ble.core.base.NortevexBleManager;
import com.nortevex.ble.core.base.NortevexProductManager;
import com.nortevex.ble.data.Data;
import com.nortevex.ble.scanner.NortevexScanManager;
import com.nortevex.ble.utils.PreferencesUtils;
import com.nortevex.ble.utils.TimeUtils;
import com.nortevex.nortevex_sdk.SdkSession;
import com.nortevex.nortevex_sdk.bean.entity.OrderData;
import com.nortevex.nortevex_sdk.error.ErrCode;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.ecg.EcgDataHandler;
import app.ecg.FrameProcessor;
import app.ecg.FrameTracker;
import app.ecg.sync.OffsetSyncTask;
import app.ecg.sync.SupplementRequester;
import ble.service.PollTask;
import ble.service.StatusTask;
import ble.session.CommandRetryManager;
import ble.session.CurrentDevicePrefs;
import ble.session.EcgFilter;
import ble.session.OrderRepository;

/**
 * The SDK's BLE service. It receives everything the device's managers report, routes it to the
 * session and the ECG pipeline, and runs the periodic tasks while it is alive.
 */
public class NortevexBleService extends Service implements NortevexConnectAndDataCallBack {
    /** The handle of the ECG filter of the device this service serves; -1 while it is not running. */
    private static volatile int filterHandler = -1;
    /** The running service, registered on every manager NortevexProductManager hands out. */
    public static volatile NortevexBleService instance;

    public int tickCount;
    public long orderStateFlag;
    /**
     * Created in onCreate and shut down in onDestroy.
     */
    private ScheduledExecutorService executor;

    /**
     * onStartCommand ignores the intent, so a repeat call only calls onStartCommand again without
     * rerunning onCreate.
     */
    public static void start(Context context) {
        context.startService(new Intent(context, NortevexBleService.class));
    }

    public static int getDeviceNo() {
        return filterHandler;
    }

    public static int getFilterHandler() {
        return filterHandler;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so code reading the static instance sees this service before any manager is
        // wired to it.
        instance = this;
        // 0 marks the service as running; onDestroy puts back -1.
        filterHandler = 0;
        // Wires only the managers that are in the map at this moment.
        for (NortevexBleManager manager : NortevexProductManager.getInstance(this).getBleManagerMap().values()) {
            manager.setNortevexConnectAndDataCallBack(this);
        }
        executor = Executors.newScheduledThreadPool(2);
        // PollTask starts at once, and the other two start after one second. Each run begins one
        // second after the previous run of the same task ends, so a task never overlaps itself.
        executor.scheduleWithFixedDelay(new PollTask(this), 0, 1, TimeUnit.SECONDS);
        executor.scheduleWithFixedDelay(new StatusTask(this), 1, 1, TimeUnit.SECONDS);
        executor.scheduleWithFixedDelay(() -> EcgDataHandler.InstanceHolder.instance.handleNormalQueue(), 1, 1, TimeUnit.SECONDS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after it is killed, which runs
        // onCreate and its setup again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts running tasks and drops queued ones before the static state is
        // cleared.
        executor.shutdownNow();
        instance = null;
        // getDeviceNo and getFilterHandler both read this value, so both report -1 once the
        // service is gone.
        filterHandler = -1;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, only started.
        return null;
    }

    public OrderData getCurrentOrder() {
        return OrderRepository.getInstance().getCurOrderData();
    }

    /**
     * Reconnects the current device when it was lost while its order is monitoring or ending.
     */
    public void runPeriodicCheck() {
        OrderData order = getCurrentOrder();
        String mac = CurrentDevicePrefs.getCurrentDeviceMac();
        // Returns early when there is no current order, when its status is 3, or when the stored
        // MAC is empty.
        if (order == null || order.getStatus() == 3 || mac.isEmpty()) return;
        NortevexBleManager manager = NortevexProductManager.getInstance(this).getNortevexBleManagerByMac(mac);
        // A missing manager counts as disconnected, so a device with no manager yet is also
        // scanned for.
        if (manager == null || !manager.isConnected()) {
            SdkSession.SingletonHolder.instance.log("设备已断开，自动重连");
            // The scan is limited to this single MAC, and a log line is written on every check
            // that finds the device down.
            NortevexScanManager.getInstance(this).startScanAndConnectRunService(this, Collections.singletonList(mac));
        }
    }

    // ---- what the device reports ----

    @Override
    public void initialize() {
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        // The connecting flag stays set until onDeviceConnected clears it.
        SdkSession.setConnecting(SdkSession.SingletonHolder.instance, true);
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        SdkSession.setConnecting(SdkSession.SingletonHolder.instance, false);
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        SdkSession session = SdkSession.SingletonHolder.instance;
        // Persisted before the session is notified; the disconnect and failed-to-connect callbacks
        // set it back to false.
        PreferencesUtils.putBoolean(session.context, "BLE_IS_CONNECTED", true);
        // Uses the current filter handle, which is 0 while the service is running.
        EcgFilter.getInstance().applySampleRate(filterHandler);
        NortevexBleManager manager = NortevexProductManager.getInstance(this).getNortevexBleManagerByDevice(device);
        // Null when no manager matches the device, in which case no reads go out but the session
        // still hears of the change. Replies are matched by command ID in onReply, not by the
        // order they were sent.
        if (manager != null) {
            // what getDeviceInfo reports and the version rules need
            manager.writeCmdData(NortevexBleCommandUtil.getFWReadReq((byte) 64));
            manager.writeCmdData(NortevexBleCommandUtil.getSNReadReq((byte) 65));
            manager.writeCmdData(NortevexBleCommandUtil.getPowerReadReq((byte) 82));
        }
        session.onConnectionChanged(2);
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device, int error) {
        SdkSession session = SdkSession.SingletonHolder.instance;
        // The flag is cleared before the session is notified, so a listener reading it already
        // sees false.
        PreferencesUtils.putBoolean(session.context, "BLE_IS_CONNECTED", false);
        session.onConnectionChanged(5);
    }

    @Override
    public void onDeviceFailedToConnect(BluetoothDevice device, int reason) {
        SdkSession session = SdkSession.SingletonHolder.instance;
        PreferencesUtils.putBoolean(session.context, "BLE_IS_CONNECTED", false);
        session.onConnectionChanged(0);
    }

    @Override
    public void onRssiRead(BluetoothDevice device, int rssi) {
        SdkSession.SingletonHolder.instance.pushRssi(rssi);
    }

    @Override
    public void onDataReceived(BluetoothDevice device, Data data) {
        byte[] bytes = data.getValue();
        // Packets shorter than four bytes are dropped, because a reply needs header bytes 0 to 3.
        if (bytes == null || bytes.length < 4) return;
        // A 0x5a first byte marks a command reply, and such a packet never reaches the ECG
        // pipeline.
        if (bytes[0] == 0x5a) {
            onReply(bytes);
            return;
        }
        // Every other packet goes to both the ECG handler and the frame queue, in that order.
        EcgDataHandler.InstanceHolder.instance.onDataReceived(device, bytes);
        FrameProcessor.getInstance().enqueueFrame(bytes);
    }

    /** A reply to a 5A command frame: 5A, operation, command ID, index, payload. */
    private void onReply(byte[] bytes) {
        SdkSession session = SdkSession.SingletonHolder.instance;
        // Masked to 0..255, so an index byte of 0xC8 reads as 200 rather than -56.
        int index = bytes[3] & 0xFF;
        // A four-byte reply has only the header, so the payload cases below do nothing with it.
        boolean hasPayload = bytes.length > 4;
        // Switches on the command ID in byte 2; IDs with no case are ignored.
        switch (bytes[2]) {
            case NortevexBleCommandUtil.POWER_ID:
                // Battery is the first payload byte read as unsigned, so 0x64 gives 100.
                if (hasPayload) session.setBattery(bytes[4] & 0xFF);
                break;
            case NortevexBleCommandUtil.FW_ID:
                if (hasPayload) {
                    // Takes every byte after the header as US-ASCII. trim removes surrounding
                    // spaces and control characters such as padding NULs.
                    String version = new String(bytes, 4, bytes.length - 4, StandardCharsets.US_ASCII).trim();
                    // Kept both in preferences and on the session, so the value outlives the
                    // process.
                    PreferencesUtils.putString(session.context, "host_system_version", version);
                    session.systemVersion = version;
                }
                break;
            case NortevexBleCommandUtil.SN_ID:
                if (hasPayload) {
                    session.deviceSn = new String(bytes, 4, bytes.length - 4, StandardCharsets.US_ASCII).trim();
                    PreferencesUtils.putString(session.context, "pref_curr_host_sn", session.deviceSn);
                }
                break;
            case NortevexBleCommandUtil.BUSSTATUS_ID:
                // Every reply with this ID marks its index completed first, whatever its operation
                // byte says.
                CommandRetryManager.getInstance().markCompleted(index);
                // Status is taken only when byte 1 is 0x01 and a payload exists; otherwise
                // session.status keeps its old value.
                if (bytes[1] == 0x01 && hasPayload) session.status = bytes[4];
                if (index == 37 || index == 81) {
                    onStartConfirmed(session);
                } else if (index == 18 && bytes.length >= 15) {
                    long[] offsets = SupplementRequester.InstanceHolder.instance.parseOffsets(bytes);
                    SupplementRequester.InstanceHolder.instance.setRange(offsets[0], offsets[1]);
                }
                break;
            case 0x39: // the length of the host's data file, 4 bytes
                if (bytes.length >= 8) {
                    // Bytes 4 to 7 become an int and are then masked to an unsigned long, so an
                    // all-ones value gives 4294967295 rather than -1.
                    OffsetSyncTask.InstanceHolder.instance.hostLength = NortevexBleCommandUtil.bytes2Int(
                            new byte[]{bytes[4], bytes[5], bytes[6], bytes[7]}) & 0xFFFFFFFFL;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The device answered the command startCollect sent: monitoring begins, unless the start
     * already timed out.
     */
    private void onStartConfirmed(SdkSession session) {
        // A null or disposed timer ends the method before disposeTimer runs, so none of the start
        // steps below happen.
        if (session.timerDisposable == null || session.timerDisposable.isDisposed()) return;
        session.disposeTimer();
        session.custodyState = 1;
        OrderData order = getCurrentOrder();
        // Only the first confirmation sets the start time; a later one keeps the original.
        if (order != null && order.getStartTime() == null) {
            order.setStartTime(TimeUtils.getCurTimeString());
            // Saved under the repository's monitor, so the save cannot run while other code holds
            // that same lock.
            synchronized (OrderRepository.getInstance()) {
                order.save();
            }
        }
        // The success result is sent before the heartbeat and background tasks start.
        session.notifyError(ErrCode.CODE_SUCC, "开始数据采集成功");
        session.startHeartbeat();
        OffsetSyncTask.InstanceHolder.instance.start();
        FrameProcessor.getInstance().start();
        FrameTracker.getInstance().startDrainTask();
        session.log("开始监测：" + session.custodyNo);
    }
}
