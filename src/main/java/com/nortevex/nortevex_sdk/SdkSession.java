/*
 * Keeps one shared session that drives an ECG monitoring device over Bluetooth. It checks the
 * environment before commands, starts collection under a 15-second timeout, and ends a custody
 * (monitoring order). Ending a custody updates the stored order and starts a supplement phase,
 * which a 2-second timeout check watches. A one-second heartbeat polls the connected device, and
 * reset returns everything to idle once a finish is reported. The methods share the PacketState
 * singleton (state 1 while a supplement runs, plus a refresh timestamp) and OrderRepository's
 * current order. Results reach the host app as fastjson JSONObjects built from THData, mostly
 * posted to the Android main thread.
 */
package com.nortevex.nortevex_sdk;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.nortevex.ble.core.BleManager;
import com.nortevex.ble.core.NortevexBleCommandUtil;
import com.nortevex.ble.core.base.NortevexBleManager;
import com.nortevex.ble.core.base.NortevexProductManager;
import com.nortevex.ble.scanner.NortevexScanManager;
import com.nortevex.ble.utils.PreferencesUtils;
import com.nortevex.ble.utils.SDCardUtil;
import com.nortevex.ble.utils.TimeUtils;
import com.nortevex.ecgalgorithm.FilterUtil;
import com.nortevex.nortevex_sdk.bean.entity.ECGMIIData;
import com.nortevex.nortevex_sdk.bean.entity.OrderData;
import com.nortevex.nortevex_sdk.bean.entity.ScanResultDevice;
import com.nortevex.nortevex_sdk.bean.entity.THBleInfo;
import com.nortevex.nortevex_sdk.bean.entity.THData;
import com.nortevex.nortevex_sdk.bean.req.ReqCustody;
import com.nortevex.nortevex_sdk.bean.req.ReqInit;
import com.nortevex.nortevex_sdk.bean.res.ResBattery;
import com.nortevex.nortevex_sdk.bean.res.ResFinish;
import com.nortevex.nortevex_sdk.bean.res.ResHeartRate;
import com.nortevex.nortevex_sdk.bean.res.ResLead;
import com.nortevex.nortevex_sdk.bean.res.ResRssi;
import com.nortevex.nortevex_sdk.error.ErrCode;
import com.nortevex.nortevex_sdk.error.Error;
import com.nortevex.nortevex_sdk.service.NortevexBleService;

import common.LogLevels;
import common.PacketState;
import ble.device.DeviceTypeUtil;
import app.ecg.EcgDataHandler;
import app.ecg.FrameProcessor;
import listener.DisconnectListener;
import ble.scan.BleScanHelper;
import ble.session.CommandRetryManager;
import ble.session.CurrentDevicePrefs;
import ble.session.EcgFilter;
import ble.session.OrderRepository;
import ble.session.PermissionChecker;
import ble.session.PrefsStore;
import ble.session.VersionChecker;
import app.ecg.sync.OffsetSyncTask;
import app.ecg.sync.SupplementRequester;
import tools.BleDisconnector;
import tools.BleLogger;
import tools.BleWriter;
import tools.ServiceChecker;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Mutable state lives in public fields that other code reads and writes directly. The callback
 * fields that these methods invoke are null-checked first, so an unset callback only drops that
 * notification.
 */
public class SdkSession {
    /**
     * The holder idiom creates the instance once, when the holder class is first initialised.
     */
    public static class SingletonHolder {
        public static final SdkSession instance = new SdkSession();
    }

    /**
     * Must be set before nearly every method here, since manager lookups, preference writes and
     * environment checks all use it; none of these methods assign it.
     */
    public Context context;
    public String remark;
    public BleScanHelper resultCallback;
    public ConnectCallback statusCallback;
    public StatusCallback alertCallback;
    public DisconnectCallback disconnectCallback; //设备断连状态
    public StartCallback startCallback; //开始采集响应
    public EndCallback endCallback; //结束采集响应
    public ProgressCallback progressCallback; //实时进度
    public RealtimeCallback realtimeCallback; //实时信号/电量/导联状态
    public FinishCallback finishCallback; //数据回收结果
    public DeviceConnector deviceConnector; //连接设备
    public HeartRateCallback heartRateCallback;
    public OutputCallback endCallbackHolder;
    /**
     * Reported through getDeviceInfo and set back to 0 by reset.
     */
    public int status;
    /**
     * Stored as a float but always truncated to int when reported, so 87.9 is sent as 87.
     */
    public float battery;
    /**
     * Only written here and in reset, both times to 0.
     */
    public int statusFlag = 0;
    /**
     * onConnectionChanged clears it on status 0 or 5.
     */
    public boolean connecting;

    // 定时器、采集相关
    public String custodyNo;
    /**
     * endCustody looks up the device manager by this field, while startCollect and
     * isDeviceConnected record the device in CurrentDevicePrefs instead.
     */
    public String deviceMac; // 设备MAC
    public String deviceName; // 设备名称
    public String deviceSn; // 设备序列号
    /**
     * isMonitoring requires 1 here; setStateEnded writes 2, and onConnectionChanged and reset
     * write 0.
     */
    public int custodyState; // 0: 待机 1: 监测中 2:监测结束
    public ReqCustody custody;
    public ReqInit initRequest;
    /**
     * Counts only polls that found a connected device. Because it starts at 0, the first such poll
     * hits all three branches in pollDevice, since 0 is divisible by 2, 5 and 300.
     */
    public int tickCount; // 心跳计数
    public String systemVersion; // 系统版本号
    public String bootVersion; // 引导版本号

    /**
     * This executor and future pair runs checkUploadTimeout; the heartbeat pair below runs
     * pollDevice. Each pair is cancelled and replaced as a unit.
     */
    public ScheduledExecutorService timeoutExecutor = null;
    public ScheduledFuture<?> timeoutFuture = null;
    public ScheduledFuture<?> heartbeatFuture = null;
    public ScheduledExecutorService heartbeatExecutor = null;
    /**
     * Holds the 15-second start timeout armed by startCollect; notifyError and disposeTimer cancel
     * it.
     */
    public Disposable timerDisposable;
    /**
     * Starts at -1 so that the first heart rate pushed is always logged.
     */
    public long lastHeartRateLogTime = -1L;

    /**
     * Returns the value it stores so a caller can set the flag inside an expression.
     */
    public static boolean setConnecting(SdkSession session, boolean connecting) {
        session.connecting = connecting;
        return connecting;
    }

    /**
     * Runs once per second on the heartbeat executor. With no connected manager for the saved MAC
     * it returns before incrementing tickCount, so ticks advance only while connected. Example: at
     * tickCount 10 it pushes heart rate (10 % 2 == 0) and reads RSSI (10 % 5 == 0), but skips the
     * power read.
     */
    private void pollDevice() {
        try {
            String mac = CurrentDevicePrefs.getCurrentDeviceMac();
            NortevexBleManager manager =
                    NortevexProductManager.getInstance(this.context).getNortevexBleManagerByMac(mac);
            if (manager == null || !manager.isConnected()) return;

            if (tickCount % 2 == 0) {
                pushHeartRate();
            }

            if (tickCount % 5 == 0) {
                manager.readRssiInfo();
            }

            // At one tick per second, this power read request goes out every 300 connected
            // seconds, about five minutes.
            if (tickCount % 300 == 0) {
                byte[] readPower = NortevexBleCommandUtil.getPowerReadReq((byte) 82);
                manager.writeCmdData(readPower);
                BleWriter.logCommand(readPower);
                BleLogger.log("读取电量");
            }

            tickCount++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs every 2 seconds while a supplement is watched. It acts only when the refresh timestamp
     * is more than 10 seconds old and the current order is either status 2 or 4, or status 1 and
     * spanning days per BleWriter.isBetweenDays. Example: stamped at t and checked at t+12 s with
     * order status 4, both conditions hold, so a running supplement is failed.
     */
    private void checkUploadTimeout() {
        try {
            PacketState packetState = PacketState.InstanceHolder.instance;
            OrderData order = OrderRepository.getInstance().getCurOrderData();
            boolean isTimeout = false;
            boolean isOverDue = false;
            boolean isBetweenDays = false;
            long lastRefreshTime = packetState.timestamp;
            // A timestamp of 0, which reset writes, means nothing was stamped, so it never counts
            // as timed out.
            if (lastRefreshTime != 0) {
                long currTime = System.currentTimeMillis();
                long delTime = 10 * 1000L;
                if (currTime - lastRefreshTime > delTime) {
                    isTimeout = true;
                }
            }

            // With no current order both flags stay false, so the check keeps running without
            // acting.
            if (order != null
                    && (order.getStatus() == 2
                            || order.getStatus() == 4)) {
                isOverDue = true;
            }

            if (order != null && order.getStatus() == 1) {
                isBetweenDays = BleWriter.isBetweenDays(order);
            }

            int currState = packetState.state;
            if (isTimeout && (isOverDue || isBetweenDays)) {
                // Only a supplement still marked running triggers the failure callback. The check
                // and the supplement timer are stopped in either case.
                if (currState == 1) {
                    // The supplement has ended, so a later endCustody starts it again.
                    packetState.state = 0;
                    notifyEndFailed();
                    SDCardUtil.writeBleLog("补传数据超时", LogLevels.TAG);
                }
                // This call shuts down the very executor running this task, which ends the
                // repeating check after this pass.
                stopTimeoutCheck();
                SupplementRequester.InstanceHolder.instance.stopTimer();
            }
        } catch (Exception e) {
            e.printStackTrace();
            SDCardUtil.writeErrorLog("超时检查异常", e);
        }
    }

    /**
     * Can be called any number of times; it does nothing if there is no live timer.
     */
    public final void disposeTimer() {
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
        }
    }

    /**
     * Status 2 with a current order of status 4 (mapped to 2) resumes ending the custody with the
     * stored request; if that request is null, endCustody answers with a finish failure. Only
     * statuses 0 and 5 report a disconnect, and other statuses have no effect.
     */
    public void onConnectionChanged(int status) {
        if (status == 2) {
            OrderData order = OrderRepository.getInstance().getCurOrderData();
            if (order != null) {
                int currState = mapOrderState(order);
                if (currState == 2) {
                    endCustody(custody);
                }
            }
        }

        if (status == 0 || status == 5) {
            this.connecting = false;
            this.custodyState = 0;
            PacketState packetState = PacketState.InstanceHolder.instance;
            int currState = packetState.state;
            // While a supplement runs, a dropped or failed connection is absorbed silently,
            // without calling the disconnect callback.
            if (currState == 1) {
                return;
            }

            Error error = new Error();
            if (status == 0) { //未连接
                error.setErrCode(ErrCode.CODE_CONNECT_FAIL);
                error.setErrStr("设备连接失败");
            } else { //已断开
                error.setErrCode(ErrCode.CODE_BLE_AUTO_DISCONNECT);
                error.setErrStr("设备连接已断开");
            }

            if (disconnectCallback != null) {
                THData result = new THData();
                result.setCode(error.getErrCode());
                result.setMessage(error.getErrStr());
                JSONObject data = (JSONObject) JSONObject.toJSON(result);
                disconnectCallback.onDisconnect(data);
            }
        }
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Checks Bluetooth, then location services, then permissions. Each failure overwrites both the
     * code and the message, so the last failing check is what gets reported. Example: Bluetooth
     * off and permission missing yields CODE_BLE_NO_PERMS. Callers treat a code of 0 as all checks
     * passed.
     */
    public Error checkEnvironment() {
        Error err = new Error();
        if (!isEnableBle(this.context)) {
            err.setErrCode(ErrCode.CODE_BLE_DISABLE);
            err.setErrStr("系统蓝牙未开启");
        }

        if (!isEnableLocation(this.context)) {
            err.setErrCode(ErrCode.CODE_BLE_GPS_DISABLE);
            err.setErrStr("系统定位服务未开启");
        }

        boolean isHaveLocationAuthorize =
                PermissionChecker.PermissionCheckerHolder.INSTANCE.hasBluetoothPermissions(this.context);
        if (!isHaveLocationAuthorize) {
            err.setErrCode(ErrCode.CODE_BLE_NO_PERMS);
            // API 31 is Android 12, where Bluetooth scanning is gated by the nearby devices
            // permission rather than location, so the message names whichever applies.
            if (Build.VERSION.SDK_INT < 31) {
                err.setErrStr("APP定位权限未授权");
            } else {
                err.setErrStr("附近设备权限未授权");
            }
        }

        return err;
    }

    /** Cancels the supplement timeout check and shuts its executor down. */
    private void stopTimeoutCheck() {
        // timeoutFuture is not cleared, so a later call cancels an already cancelled future again,
        // which has no effect.
        if (timeoutFuture != null) {
            timeoutFuture.cancel(true);
        }
        if (timeoutExecutor != null) {
            timeoutExecutor.shutdownNow();
            timeoutExecutor = null;
        }
    }

    /**
     * Stops any earlier check first so that only one executor polls at a time. The first run comes
     * after 2 seconds, and each later run comes 2 seconds after the previous one finishes.
     */
    public final void startTimeoutCheck() {
        SDCardUtil.writeBleLog("检查补传状态", LogLevels.TAG);
        try {
            stopTimeoutCheck();
            timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
            timeoutFuture =
                    timeoutExecutor.scheduleWithFixedDelay(
                            this::checkUploadTimeout, 2, 2, TimeUnit.SECONDS);
        } catch (Exception e) {
            // If scheduling fails while a supplement is marked running, the end failure is
            // reported at once because nothing would ever time it out.
            SDCardUtil.writeErrorLog("检查补传状态异常", e);
            PacketState packetState = PacketState.InstanceHolder.instance;
            int currState = packetState.state;
            if (currState == 1) {
                notifyEndFailed();
            }
        }
    }

    /**
     * Any exception, such as a missing manager or a null adapter on hardware without Bluetooth, is
     * reported as disabled.
     */
    private static boolean isEnableBle(Context context) {
        boolean enabled = false;
        try {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            enabled = bluetoothManager.getAdapter().isEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enabled;
    }

    /**
     * Reads the secure location_mode setting, treating a missing setting as 0 (LOCATION_MODE_OFF).
     * When the mode is not off, it also requires the GPS or network provider to be enabled; any
     * exception there yields false.
     */
    private static boolean isEnableLocation(Context context) {
        int locationMode;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), "location_mode");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            locationMode = 0;
        }

        boolean flag = (locationMode != Settings.Secure.LOCATION_MODE_OFF);

        boolean result = false;

        if (flag) {
            try {
                LocationManager mLocationManager =
                        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean gps = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean network =
                        mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                return gps || network;
            } catch (Exception e) {
                return false;
            }
        }

        return result;
    }

    /**
     * Reports setup failures to startCallback and returns. A missing environment uses the
     * environment's own error, a missing name or MAC uses CODE_COLLECT_FAIL, and a disconnected
     * device goes through notifyError. Otherwise it sends a command with retries and arms a
     * 15-second timer. Unless notifyError or disposeTimer cancels the timer first, it reports a
     * collection failure.
     */
    public void startCollect(ScanResultDevice device) {
        Error err = checkEnvironment();
        if (err.getErrCode() != 0) {
            if (this.startCallback != null) {
                THData result = new THData();
                result.setCode(err.getErrCode());
                result.setMessage(err.getErrStr());
                JSONObject data = (JSONObject) JSONObject.toJSON(result);
                this.startCallback.onStarted(data);
            }
            return;
        }

        if (device == null || device.getDeviceName() == null || device.getDeviceMac() == null) {
            if (this.startCallback != null) {
                THData result = new THData();
                result.setCode(ErrCode.CODE_COLLECT_FAIL);
                result.setMessage("开始数据采集失败");
                result.setData(getDeviceInfo());
                JSONObject data = (JSONObject) JSONObject.toJSON(result);
                this.startCallback.onStarted(data);
            }
            return;
        }

        String deviceName = device.getDeviceName();
        String deviceMac = device.getDeviceMac();
        // Saving the device first makes later getDeviceInfo and pollDevice calls use this name and
        // MAC, even if the lookup below fails.
        CurrentDevicePrefs.saveCurrentDevice(deviceMac, deviceName);
        NortevexBleManager nortevexBleManager =
                NortevexProductManager.getInstance(this.context)
                        .getNortevexMangerByDeviceNameAndAddress(deviceName, deviceMac);

        if (nortevexBleManager == null || !nortevexBleManager.isConnected()) {
            notifyError(ErrCode.CODE_COLLECT_DISCONNECT, "设备连接已断开, 无法开始采集");
            return;
        }

        // 开启数据采集
        if (DeviceTypeUtil.isDeviceNeedReadBeforeStart(deviceName)
                || DeviceTypeUtil.isNewVersion()) {
            byte[] readBus = NortevexBleCommandUtil.getStatusReadReq((byte) 37);
            CommandRetryManager.CommandRetryHolder.instance
                    .sendWithRetry(
                            nortevexBleManager,
                            37,
                            readBus,
                            "开始监测前读业务单状态");
        } else {
            byte[] stopBus = NortevexBleCommandUtil.getStatusWriteReq((byte) 81, (byte) 2);
            CommandRetryManager.CommandRetryHolder.instance
                    .sendWithRetry(
                            nortevexBleManager, 81, stopBus, "开始采集前关闭业务命令");
        }

        // Any earlier timer is disposed before being replaced, so a stale timeout cannot fire
        // during this attempt.
        disposeTimer();
        timerDisposable =
                Observable.timer(15L, TimeUnit.SECONDS)
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                f -> {
                                    // The timer emits once. Disposing it here, and again inside
                                    // notifyError, leaves the field pointing at a finished
                                    // disposable.
                                    disposeTimer();
                                    SDCardUtil.writeBleLog("开始采集数据超时", LogLevels.TAG);
                                    notifyError(ErrCode.CODE_COLLECT_FAIL, "开始数据采集失败");
                                });
    }

    /**
     * The name comes from CurrentDevicePrefs and the model is derived from that name. MAC, serial
     * and versions come from fields that reset sets to null or empty, so after a reset only the
     * saved name remains.
     */
    public THBleInfo getDeviceInfo() {
        THBleInfo deviceInfo = new THBleInfo();
        deviceInfo.setDeviceName(CurrentDevicePrefs.getCurrentDeviceName());
        deviceInfo.setDeviceModel(DeviceTypeUtil.getDeviceModel(deviceInfo.getDeviceName()));
        deviceInfo.setDeviceMac(this.deviceMac);
        deviceInfo.setDeviceSn(this.deviceSn);
        deviceInfo.setBattery((int) this.battery);
        deviceInfo.setStatus(this.status);
        deviceInfo.setSystemVersion(this.systemVersion);
        deviceInfo.setBootVersion(this.bootVersion);
        return deviceInfo;
    }

    /**
     * Stores the request in the custody field as a side effect. An existing order with the same
     * custody number is returned unchanged. Otherwise a new order is created with status 1,
     * copying name, MAC, serial and model from the request, and is saved while holding the
     * repository's lock. On a failed save it returns null, but custodyNo has already been updated.
     */
    public OrderData getOrCreateOrder(ReqCustody custody) {
        this.custody = custody;
        OrderData currOrderData =
                OrderRepository.getInstance().findOrderByCustody(custody.getCustodyNo());
        if (currOrderData != null) {
            this.custodyNo = currOrderData.getCustodyNo();
            return currOrderData;
        }

        OrderData orderData = new OrderData();
        orderData.setCustodyNo(custody.getCustodyNo());
        orderData.setDeviceName(custody.getDeviceName());
        orderData.setDeviceHostMac(custody.getDeviceMac());
        orderData.setDeviceNo(custody.getDeviceSn());
        orderData.setDeviceModelNo(custody.getDeviceModel());
        orderData.setStatus(1);

        this.custodyNo = custody.getCustodyNo();
        boolean saveOk = false;
        synchronized (OrderRepository.getInstance()) {
            saveOk = orderData.save();
        }

        if (!saveOk) {
            return null;
        }

        return orderData;
    }

    /**
     * Four checks run in order, each answering endCallback and returning: required request fields,
     * a local order for the custody number, the environment, and the connection. After them, the
     * method works on OrderRepository's current order, not on the order the second check found.
     */
    public void endCustody(ReqCustody custody) {
        THData result = new THData();
        if (custody == null
                || custody.getCustodyNo() == null
                || custody.getDeviceMac() == null
                || custody.getDeviceSn() == null
                || custody.getDeviceName() == null
                || custody.getDeviceModel() == null) {
            result.setCode(ErrCode.CODE_FINISH_FAIL);
            result.setMessage("结束失败");
            if (this.endCallback != null) {
                JSONObject data = (JSONObject) JSONObject.toJSON(result);
                this.endCallback.onEnded(data);
            }
            return;
        }

        if (custody.getCustodyNo() != null) {
            OrderData currentOrderData =
                    OrderRepository.getInstance().findOrderByCustody(custody.getCustodyNo());
            if (currentOrderData == null) {
                result.setCode(ErrCode.CODE_FINISH_EMPTY_ORDER);
                result.setMessage("本地无监测单,无法结束");
                if (this.endCallback != null) {
                    JSONObject data = (JSONObject) JSONObject.toJSON(result);
                    this.endCallback.onEnded(data);
                }
                return;
            }
        }

        Error err = checkEnvironment();
        if (err.getErrCode() != 0) {
            result.setCode(ErrCode.CODE_FINISH_FAIL);
            result.setMessage(err.getErrStr());
            if (this.endCallback != null) {
                JSONObject data = (JSONObject) JSONObject.toJSON(result);
                this.endCallback.onEnded(data);
            }
            return;
        }

        // This lookup also saves the request's device as the current device in preferences.
        boolean connected = isDeviceConnected(custody.getDeviceName(), custody.getDeviceMac());
        if (!connected) {
            result.setCode(ErrCode.CODE_FINISH_DISCONNECT);
            result.setMessage("设备连接已断开, 无法结束");
            if (this.endCallback != null) {
                JSONObject data = (JSONObject) JSONObject.toJSON(result);
                this.endCallback.onEnded(data);
            }
            return;
        }

        this.custodyNo = custody.getCustodyNo();
        PacketState packetState = PacketState.InstanceHolder.instance;
        // A running supplement (state 1) keeps its state, so the check below returns.
        if (packetState.state != 1) {
            packetState.state = 0;
        }

        OrderData curOrder = OrderRepository.getInstance().getCurOrderData();
        if (curOrder != null) {
            int currState = mapOrderState(curOrder);
            // Order status 3 maps to 3. Such an order was already finished, so progress 100 and an
            // asynchronous finish are sent, and the finish runs reset.
            if (currState == 3) {
                // 马上通知，异步二次处理回收结果
                pushProgress(100);
                notifyFinishAsync();
                return;
            }

            // Any other order is marked status 4 with the current end time, which
            // checkUploadTimeout then treats as overdue.
            curOrder.setStatus(4);
            curOrder.setEndTime(TimeUtils.getCurTimeString());
            synchronized (OrderRepository.getInstance()) {
                curOrder.save();
            }
        }

        // Buffered frames are cleared before the processor is stopped.
        FrameProcessor.getInstance().clearFrames();
        FrameProcessor.getInstance().stop();

        SDCardUtil.writeBleLog("结束监测单，开始检查补传数据", LogLevels.TAG);
        // 如果在补传中，直接返回
        if (packetState.state == 1) {
            SDCardUtil.writeBleLog("补传中", LogLevels.TAG);
            return;
        }

        // 再次读取当前监测单
        curOrder = OrderRepository.getInstance().getCurOrderData();
        boolean shouldContinue = false;
        if (curOrder == null) {
            SDCardUtil.writeBleLog("监测单为空", LogLevels.TAG);
            shouldContinue = true;
        } else if (curOrder.getStatus() == 3) {
            SDCardUtil.writeBleLog("结束监测单成功", LogLevels.TAG);
            shouldContinue = true;
        }

        if (shouldContinue) {
            return;
        }

        //  开始补传标识
        packetState.state = 1;
        packetState.timestamp = System.currentTimeMillis();
        startTimeoutCheck();

        // endTime defaults to now and is replaced by the stored end time only for status 2 or 4
        // orders that have one.
        long startTime = TimeUtils.string2Milliseconds(curOrder.getStartTime());
        long endTime = System.currentTimeMillis();
        if ((curOrder.getStatus() == 2
                        || curOrder.getStatus() == 4)
                && !TextUtils.isEmpty(curOrder.getEndTime())) {
            endTime = TimeUtils.string2Milliseconds(curOrder.getEndTime());
        }

        Date currentTime = new Date();
        // Measured from the order's start time to now, not to endTime.
        long monitDuration = (currentTime.getTime() - startTime);

        if (monitDuration >= LogLevels.MIN_DURATION
                && (curOrder.getStatus() != 4 || endTime - startTime >= LogLevels.MIN_DURATION)
                && (monitDuration < LogLevels.MAX_DURATION && curOrder.getStatus() == 4)) {
            long maxDuration = LogLevels.MAX_DURATION;
        }

        // Looks the manager up by the deviceMac field, not by the request's MAC used in the checks
        // above.
        String monitDevice = this.deviceMac;
        NortevexBleManager bleManager =
                NortevexProductManager.getInstance(this.context).getNortevexBleManagerByMac(monitDevice);
        if (bleManager != null) {
            SDCardUtil.writeBleLog(
                    "蓝牙状态："
                            + "isConnected = "
                            + bleManager.isConnected()
                            + "，isReady = "
                            + bleManager.isReady(),
                    LogLevels.TAG);
        }
        // When the device is connected and ready, the service is started if needed and the status
        // write built from 18 and 2 is sent. Both branches below write the same request; the
        // version check only changes the log line.
        if (bleManager != null && bleManager.isConnected() && bleManager.isReady()) {
            if (!ServiceChecker.isServiceRunning(this.context, NortevexBleService.class.getName())) {
                NortevexBleService.start(this.context);
            }

            boolean sdkVersionSupport =
                    VersionChecker.VersionCheckerHolder.INSTANCE.checkVersionSupported() == 1;
            if (sdkVersionSupport) {
                // 关闭
                byte[] stopData = NortevexBleCommandUtil.getStatusWriteReq((byte) 18, (byte) 2);
                bleManager.writeCmdData(stopData);
                BleWriter.logCommand(stopData);
                BleLogger.log("012主机且版本>316或EP-3主机，关闭主机业务");
            } else {
                // Example: monitDuration 3,725,000 ms gives totalSeconds 3725 and minutes 62, so
                // the log shows 1 hour, 2 minutes and 5 seconds.
                long totalSeconds = monitDuration / 1000;
                long minutes = totalSeconds / 60;
                String hms =
                        (minutes / 60)
                                + "时"
                                + (minutes % 60)
                                + "分 "
                                + (totalSeconds % 60)
                                + "秒";

                byte[] stopData = NortevexBleCommandUtil.getStatusWriteReq((byte) 18, (byte) 2);
                bleManager.writeCmdData(stopData);
                BleWriter.logCommand(stopData);
                BleLogger.log("监测时长" + hms + "，关闭主机业务");
            }
        } else {
            // When the device is not ready, the method disconnects it if still connected, clears
            // the clear-data and DFU flags, and scans to reconnect the same MAC. The supplement
            // flag stays 1 and the timeout check keeps running meanwhile.
            SDCardUtil.writeBleLog("补传命令检查，服务未启动", LogLevels.TAG);
            if (bleManager != null && bleManager.isConnected()) {
                NortevexProductManager.getInstance(this.context)
                        .disConnectNortevexBle(monitDevice, new DisconnectListener(this));
            }
            NortevexProductManager.getInstance(this.context).setNeedClearDataDevice(false);
            NortevexProductManager.getInstance(this.context).setIsDfuModel(false);
            NortevexScanManager.getInstance(this.context).startScanAndConnect(this.context, monitDevice);
            if (!ServiceChecker.isServiceRunning(this.context, NortevexBleService.class.getName())) {
                NortevexBleService.start(this.context);
            }
        }
    }

    /**
     * Cancels the start timer before reporting, so a timeout can never follow an explicit error.
     * The message includes the current device info.
     */
    public void notifyError(int code, String msg) {
        disposeTimer();
        if (this.startCallback != null) {
            THData result = new THData();
            result.setCode(code);
            result.setMessage(msg);
            result.setData(getDeviceInfo());
            JSONObject data = (JSONObject) JSONObject.toJSON(result);
            StartCallback callback = this.startCallback;
            if (callback != null) {
                callback.onStarted(data);
            }
        }
    }

    /**
     * The request must be non-null, since its name and MAC are read directly. The service is
     * started first. Reconnection is handed to deviceConnector only when the device is not
     * connected and a connector is set.
     */
    public final void connectCustody(ReqCustody custody) {
        if (!ServiceChecker.isServiceRunning(this.context, NortevexBleService.class.getName())) {
            NortevexBleService.start(this.context);
        }

        boolean connected = isDeviceConnected(custody.getDeviceName(), custody.getDeviceMac());
        if (!connected && this.deviceConnector != null) {
            ScanResultDevice device = new ScanResultDevice();
            device.setDeviceName(custody.getDeviceName());
            device.setDeviceMac(custody.getDeviceMac());
            this.deviceConnector.connectDevice(device);
        }
    }

    /**
     * Also saves the pair as the current device, even when it is not connected, which changes what
     * getDeviceInfo, pollDevice and reset later act on.
     */
    public boolean isDeviceConnected(String deviceName, String deviceMac) {
        CurrentDevicePrefs.saveCurrentDevice(deviceMac, deviceName);
        BleManager bleManager =
                NortevexProductManager.getInstance(this.context)
                        .getNortevexMangerByDeviceNameAndAddress(deviceName, deviceMac);
        return bleManager != null && bleManager.isConnected();
    }

    /**
     * Queues notifyFinish as a main-thread task, so the finish callback and the reset it triggers
     * run after the caller returns.
     */
    public void notifyFinishAsync() {
        Observable.just(1)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> notifyFinish(s));
    }

    /**
     * Sends CODE_FINISH_FAIL to finishCallback on the main thread. Unlike the success path, it
     * does not reset the session.
     */
    public void notifyEndFailed() {
        Observable.just(1)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        s -> {
                            THData result = new THData();
                            result.setCode(ErrCode.CODE_FINISH_FAIL);
                            result.setMessage("结束失败");
                            if (finishCallback != null) {
                                JSONObject json = (JSONObject) JSONObject.toJSON(result);
                                finishCallback.onFinished(json);
                            }
                            log("回收失败：" + result);
                        });
    }

    /**
     * The value is captured by the lambda and delivered on the main thread as the result data, for
     * example 100 from endCustody.
     */
    public void pushProgress(int value) {
        Observable.just(1)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        s -> {
                            THData result = new THData();
                            result.setCode(ErrCode.CODE_SUCC);
                            result.setData(value);
                            if (progressCallback != null) {
                                JSONObject json = (JSONObject) JSONObject.toJSON(result);
                                progressCallback.onProgress(json);
                            }
                            log("回收进度回调：" + result);
                        });
    }

    /**
     * The paths are built before reset runs, because reset sets custodyNo to null. Example:
     * custodyNo A1 gives _doc/ithothSDK/Custody/A1/A1.dat with the platform separator, and the
     * logs path is _doc/ithothSDK/logs.
     */
    private void notifyFinish(Integer code) {
        THData result = new THData();
        result.setCode(ErrCode.CODE_SUCC);
        result.setMessage("成功");
        String filePath =
                "_doc"
                        + File.separator
                        + "ithothSDK"
                        + File.separator
                        + "Custody"
                        + File.separator
                        + this.custodyNo
                        + File.separator
                        + this.custodyNo
                        + ".dat";
        String logPath =
                "_doc"
                        + File.separator
                        + "ithothSDK"
                        + File.separator
                        + "logs";
        ResFinish finish = new ResFinish();
        finish.setEcgDataPath(filePath);
        finish.setLogsPath(logPath);
        result.setData(finish);
        if (finishCallback != null) {
            JSONObject json = (JSONObject) JSONObject.toJSON(result);
            finishCallback.onFinished(json);
        }
        log("回收成功：" + result);
        reset();
    }

    /**
     * Returns the SDK to an idle state. It clears ECG queues and filters, stops the supplement,
     * offset-sync, heartbeat and supplement-timeout tasks, and writes 120 and 50 as the alert
     * values. It also disconnects the current device, marks the current order status 3 with
     * offsets -1, and clears device fields and the packet state. tickCount is left unchanged.
     */
    public void reset() {
        // Clear buffers
        EcgDataHandler ecgHandler = EcgDataHandler.InstanceHolder.instance;
        // Each queue is null-checked because the handler's queues may not have been created.
        if (ecgHandler.normalQueue != null) {
            ecgHandler.normalQueue.clear();
        }
        if (ecgHandler.fillQueue != null) {
            ecgHandler.fillQueue.clear();
        }
        if (ecgHandler.fileQueue != null) {
            ecgHandler.fileQueue.clear();
        }
        ecgHandler.lastStartTime = null;
        ecgHandler.startMillis = -1L;
        SupplementRequester.InstanceHolder.instance.stopTimer();

        // Stop offset sync service
        OffsetSyncTask.InstanceHolder.instance.stop();

        // Reset version checker state
        VersionChecker.VersionCheckerHolder.INSTANCE.systemVersion = null;

        // Stop scanning and reset preferences
        NortevexScanManager.getInstance(context).stopScan();
        // Host versions are blanked in preferences as well as in the fields below.
        PreferencesUtils.putString(context, "host_system_version", "");
        PreferencesUtils.putString(context, "host_boot_version", "");
        // Each write uses its own editor and commit, so it is stored synchronously before the next
        // step.
        SharedPreferences.Editor editor = PrefsStore.getInstance().getPreferences().edit();
        editor.putInt("ALERT_HIGH_VALUE", 120);
        editor.commit();
        SharedPreferences.Editor editor2 = PrefsStore.getInstance().getPreferences().edit();
        editor2.putInt("ALERT_LOW_VALUE", 50);
        editor2.commit();

        // Disconnect device if connected
        String currentDeviceMac = CurrentDevicePrefs.getCurrentDeviceMac();
        // The disconnect runs only if the device saved in preferences is connected. Its success is
        // reported as CODE_DISCONNECT_SUCC, while a failure is ignored.
        if (isDeviceConnected(CurrentDevicePrefs.getCurrentDeviceName(), currentDeviceMac)) {
            BleDisconnector.disconnect(
                    context,
                    true,
                    currentDeviceMac,
                    new NortevexProductManager.DisconnectCallback() {
                        @Override
                        public void onSucc() {
                            // Notify disconnect callback
                            if (SdkSession.this.disconnectCallback != null) {
                                THData result = new THData();
                                result.setCode(ErrCode.CODE_DISCONNECT_SUCC);
                                result.setMessage("设备连接已断开");
                                JSONObject json = (JSONObject) JSONObject.toJSON(result);
                                SdkSession.this.disconnectCallback.onDisconnect(json);
                            }
                        }

                        @Override
                        public void onFail() {}
                    });
        }

        PreferencesUtils.putInt(context, "CONNECT_DEVICE_TYPE", 0);
        PreferencesUtils.putBoolean(context, "BLE_IS_CONNECTED", false);

        // Reset current order
        OrderData orderData = OrderRepository.getInstance().getCurOrderData();
        // Status 3 makes mapOrderState return 3, so a later endCustody takes its early finish
        // path.
        if (orderData != null) {
            orderData.setStartOffset(-1L);
            orderData.setEndOffset(-1L);
            orderData.setStatus(3);
            synchronized (OrderRepository.getInstance()) {
                orderData.save();
            }
        }

        // Reset device information
        SdkSession session = SingletonHolder.instance;
        PreferencesUtils.putString(session.context, "pref_curr_host_mac", "");
        session.deviceSn = "";
        PreferencesUtils.putString(session.context, "pref_curr_host_sn", "");

        // Reset packet state
        PacketState packetState = PacketState.InstanceHolder.instance;
        packetState.state = 0;
        packetState.timestamp = 0L;

        FrameProcessor.getInstance().clearFrames();

        EcgFilter ecgFilter = EcgFilter.getInstance();
        int deviceNo = NortevexBleService.getDeviceNo();
        // Filters are reset under the EcgFilter lock, and only for a non-negative device number;
        // any exception is ignored.
        synchronized (ecgFilter) {
            if (deviceNo >= 0) {
                try {
                    FilterUtil.getInstance().resetFilter(deviceNo);
                    ecgFilter.reset(deviceNo);
                } catch (Exception e) {}
            }
        }

        // Cancel heartbeat task
        if (this.heartbeatFuture != null) {
            this.heartbeatFuture.cancel(true);
        }
        if (this.heartbeatExecutor != null) {
            this.heartbeatExecutor.shutdownNow();
            this.heartbeatExecutor = null;
        }
        // Cancel the supplement timeout check started by endCustody()
        stopTimeoutCheck();
        this.custodyNo = null;
        this.deviceMac = null;
        this.deviceName = null;
        this.deviceSn = null;
        this.battery = 0;
        this.status = 0;
        this.custodyState = 0;
        this.systemVersion = null;
        this.bootVersion = null;
        this.custody = null;
        this.statusFlag = 0;
    }

    /**
     * A current order whose status is anything but 1 always means not monitoring. With status 1 or
     * no order, the answer depends on custodyState alone.
     */
    public final boolean isMonitoring() {
        OrderData order = OrderRepository.getInstance().getCurOrderData();
        if (order != null && order.getStatus() != 1) {
            return false;
        }
        return custodyState == 1;
    }

    /**
     * Translates order status into a custody state: 4 becomes 2, 1 stays 1, 3 stays 3. Null and
     * any other status, including 2, give 1.
     */
    public final int mapOrderState(OrderData orderData) {
        int currState = 1;
        if (orderData == null) {
            return currState;
        }
        int status = orderData.getStatus();
        switch (status) {
            case 4:
                currState = 2;
                break;
            case 1:
                currState = 1;
                break;
            case 3:
                currState = 3;
                break;
            default:
                break;
        }
        return currState;
    }

    /**
     * Called from pollDevice on an executor thread, so heartRateCallback runs off the main thread,
     * unlike the other pushes. Negative rates are sent as 0. Logging is throttled to at most once
     * per 60 seconds.
     */
    public final void pushHeartRate() {
        if (!isMonitoring()) return;
        final int deviceNo = NortevexBleService.getDeviceNo();
        int heartRate = FilterUtil.getInstance().getHeartRate(deviceNo);
        if (heartRate < 0) {
            heartRate = 0;
        }
        THData result = new THData();
        result.setCode(ErrCode.CODE_SUCC);
        ResHeartRate heartRateInfo = new ResHeartRate();
        heartRateInfo.setType("heartRate");
        heartRateInfo.setHeartRate(heartRate);
        result.setData(heartRateInfo);
        if (heartRateCallback != null) {
            JSONObject json = (JSONObject) JSONObject.toJSON(result);
            heartRateCallback.onHeartRate(json);
        }
        if (System.currentTimeMillis() - lastHeartRateLogTime > 60000) {
            lastHeartRateLogTime = System.currentTimeMillis();
            log("心率值: " + result);
        }
    }

    /**
     * Replaces any running heartbeat, so calling it twice never leaves two pollers. The first poll
     * runs at once, then every second at a fixed rate.
     */
    public void startHeartbeat() {
        try {
            if (this.heartbeatFuture != null) {
                this.heartbeatFuture.cancel(true);
            }
            if (this.heartbeatExecutor != null) {
                this.heartbeatExecutor.shutdownNow();
                this.heartbeatExecutor = null;
            }

            this.heartbeatExecutor = Executors.newScheduledThreadPool(2);
            this.heartbeatFuture =
                    this.heartbeatExecutor.scheduleAtFixedRate(
                            this::pollDevice,
                            0,
                            1,
                            TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onLeadChanged(ECGMIIData ecgmiiData) {
        // The monitoring check happens at call time, before the main-thread post, so a lead change
        // arriving outside monitoring is dropped.
        if (!isMonitoring()) return;
        Observable.just(1)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        f -> {
                            THData result = new THData();
                            result.setCode(ErrCode.CODE_SUCC);
                            ResLead leadState = new ResLead();
                            leadState.setType("leadState");
                            leadState.setIsLost(ecgmiiData.isLost());
                            result.setData(leadState);
                            String message = ecgmiiData.isLost() ? "导联脱落" : "导联恢复";
                            result.setMessage(message);
                            if (realtimeCallback != null) {
                                JSONObject json = (JSONObject) JSONObject.toJSON(result);
                                realtimeCallback.onRealtime(json);
                            }
                            log("导联变化: " + result);
                        });
    }

    /**
     * Posts to the main thread, where one RSSI message and then one battery message are sent
     * through realtimeCallback.
     */
    public void pushRssi(int bleRssi) {
        Observable.just(1)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((f) -> pushRssiAndBattery(bleRssi, f));
    }

    private void pushRssiAndBattery(int bleRssi, Integer f) {

        THData result = new THData();
        result.setCode(ErrCode.CODE_SUCC);
        ResRssi signal = new ResRssi();
        signal.setType("bleRssi");
        signal.setBleRssi(bleRssi);
        result.setData(signal);
        if (realtimeCallback != null) {
            JSONObject json = (JSONObject) JSONObject.toJSON(result);
            realtimeCallback.onRealtime(json);
        }

        THData electricityResult = new THData();
        electricityResult.setCode(ErrCode.CODE_SUCC);
        ResBattery batteryInfo = new ResBattery();
        batteryInfo.setType("battery");
        // Battery is not read here; it reports whatever setBattery last stored, truncated to int.
        batteryInfo.setBattery((int) this.battery);
        electricityResult.setData(batteryInfo);
        if (realtimeCallback != null) {
            JSONObject json = (JSONObject) JSONObject.toJSON(electricityResult);
            realtimeCallback.onRealtime(json);
        }

        log("电量: " + electricityResult);
        log("信号: " + result);
    }

    public void setBattery(float value) {
        this.battery = value;
    }

    /**
     * Makes isMonitoring return false, which stops heart rate and lead pushes.
     */
    public void setStateEnded() {
        this.custodyState = 2;
    }

    /**
     * Prefixes the calling thread's name, such as [main], to tell main-thread posts from executor
     * work in the BLE log.
     */
    public void log(String info) {
        Thread current = Thread.currentThread();
        info = "[" + current.getName() + "]" + info;
        SDCardUtil.writeBleLog(info, LogLevels.TAG);
    }

    /**
     * Receives success from notifyFinish, including the data and log paths, and failure from
     * notifyEndFailed.
     */
    public interface FinishCallback {
        void onFinished(JSONObject json);
    }

    public interface ProgressCallback {
        void onProgress(JSONObject json);
    }

    /**
     * Receives only endCustody's early-exit failures; the finish itself arrives through
     * FinishCallback.
     */
    public interface EndCallback {
        void onEnded(JSONObject json);
    }

    /**
     * Receives lead changes from onLeadChanged and RSSI and battery messages from pushRssi.
     */
    public interface RealtimeCallback {
        void onRealtime(JSONObject json);
    }

    public interface HeartRateCallback {
        void onHeartRate(JSONObject json);
    }

    /**
     * Used by connectCustody to reconnect a device that is not connected.
     */
    public interface DeviceConnector {
        void connectDevice(ScanResultDevice device);
    }

    public interface OutputCallback {
        void onOutput(JSONObject json);
    }

    /**
     * Receives start failures from environment checks, device validation, a missing connection,
     * and the 15-second timeout.
     */
    public interface StartCallback {
        void onStarted(JSONObject json);
    }

    public interface ResultCallback {
        void onResult(JSONObject json);
    }

    public interface StatusCallback {
        void onStatus(JSONObject json);
    }

    public interface ConnectCallback {
        void onConnect(JSONObject json);
    }

    /**
     * Receives connection failures and drops from onConnectionChanged, and the disconnect success
     * from reset.
     */
    public interface DisconnectCallback {
        void onDisconnect(JSONObject json);
    }
}
