/*
 * Runs Bluetooth LE scans in two modes: a plain scan that forwards named results to the registered
 * NortevexScanCallBack, and a scan-and-connect mode that watches for listed MAC addresses and
 * hands a matching device to NortevexProductManager to connect. Each start method checks that
 * Bluetooth is on, stops any running scan, clears pending handler tasks, registers the one shared
 * scanCallback and posts an auto-stop timer on the main-looper handler. Shared state ties the
 * methods together: isScanAndConnect tells scanCallback how to route results, scanMacAddressList
 * holds the target addresses, isScanning gates the auto-stop timer, and startRetryCount limits
 * restarts after a failed start. A start that throws is retried after 2 ms, at most three times,
 * before the scan is ended and the callback's stopScan is called.
 */
package com.nortevex.ble.scanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.nortevex.ble.NortevexSDKBLE;
import com.nortevex.ble.core.NortevexBleCommandUtil;
import com.nortevex.ble.core.LogStringBuilder;
import com.nortevex.ble.core.base.NortevexProductManager;
import com.nortevex.ble.utils.CommonBleUtils;
import com.nortevex.ble.utils.DebugLog;
import com.nortevex.ble.utils.DeviceUtils;
import com.nortevex.ble.utils.SDCardUtil;
import com.nortevex.ble.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class NortevexScanManager {
    private static final String TAG = "NortevexScanManager";
    private Context mContext;
    private String packageName = "";
    /**
     * May be null; every use checks for null first, so scanning also works with no listener, and
     * in that case results are simply not reported.
     */
    public NortevexScanCallBack nortevexScanCallBack;
    /**
     * Fetched lazily by each start method and set back to null by stopScan, so every new scan gets
     * its scanner from BluetoothLeScannerCompat.getScanner() again.
     */
    private BluetoothLeScannerCompat scanner;
    /**
     * True sends results to address matching and connecting, false forwards them to
     * nortevexScanCallBack; each start method sets it before it registers scanCallback.
     */
    private boolean isScanAndConnect = true;
    private boolean isSingleScan = false;
    /**
     * Matched with contains() against the scanned device's exact address string, so letter case
     * matters: startScanAndConnect upper-cases its address, but setSingleScanMacAddress and
     * startScanAndConnectRunService store addresses as given.
     */
    private List<String> scanMacAddressList = new ArrayList<>();
    private String scanServiceUUID = "";
    /**
     * Used by startScan and startScanAndConnect only; a value of zero or less falls back to 3000
     * ms and 5000 ms respectively, while startScanAndConnectRunService always uses 9 seconds.
     */
    private long stopScanDelayTime =  3000;
    //上次提示语的时间
    private long lastTipTime = 0;
    /**
     * Set true just before the scanner is started and false by stopScan; the auto-stop timers act
     * only while it is still true.
     */
    private boolean isScanning = false;
    //启动扫描连续失败的次数
    private int startRetryCount = 0;
    /**
     * Runs on the main looper and holds the auto-stop timer and any pending retry;
     * removeCallbacksAndMessages(null) drops all of them at once, which is how each new start
     * cancels the previous scan's timer.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @SuppressLint("StaticFieldLeak")
    private volatile static NortevexScanManager instance;

    public NortevexScanManager(Context mContext) {
        this.mContext = mContext;
    }


    /**
     * Double-checked locking on the volatile field creates one shared instance; only the first
     * caller's context is kept, and later contexts passed here are ignored.
     */
    public static NortevexScanManager getInstance(Context mContext) {
        if (instance == null) {
            synchronized (NortevexScanManager.class) {
                if (instance == null) {
                    instance = new NortevexScanManager(mContext);
                }
            }
        }
        return instance;
    }

    /**
     * Changes only the flag, not the scanner, and cancels every pending timer and retry, so no
     * auto-stop will fire after this even if scanning is set to true.
     */
    public void resetScanStatus(boolean scanning) {
        isScanning = scanning;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    public void setIsSingleScan(boolean isSingleScan) {
        this.isSingleScan = isSingleScan;
    }


    /**
     * Returns true when scanning cannot go ahead (Bluetooth off, or location not enabled) and
     * false when it can. The log write is throttled through lastTipTime, which both branches
     * share, and happens only when a callback is registered: calls at 0 ms and 1000 ms write once,
     * and a call at 3000 ms writes again.
     */
    private boolean checkPermission() {
        if (!NortevexBleCommandUtil.isBlueEnable(mContext)) {
            if (nortevexScanCallBack != null) {
                if (lastTipTime == 0 || (System.currentTimeMillis() - lastTipTime >= 3000)) {
                    lastTipTime = System.currentTimeMillis();
                    SDCardUtil.writeBleLog("", SDCardUtil.BLE_CONNECT_LOG);
                }

            }
            return true;
        }
        // Both location checks must pass; if either one fails, this counts as a missing
        // requirement.
        if (!(Utils.isLocationEnabled(mContext) && Utils.isLocServiceEnable(mContext))) {
            if (nortevexScanCallBack != null) {
                if (lastTipTime == 0 || (System.currentTimeMillis() - lastTipTime >= 3000)) {
                    lastTipTime = System.currentTimeMillis();
                    SDCardUtil.writeBleLog("未开启定位服务", SDCardUtil.BLE_CONNECT_LOG);
                }
            }
            return true;
        }

        return false;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setNortevexScanCallBack(NortevexScanCallBack nortevexScanCallBack) {
        this.nortevexScanCallBack = nortevexScanCallBack;
    }

    /**
     * Replaces the whole target list with this one address, unchanged in case; a null or empty
     * address leaves the list empty.
     */
    public void setSingleScanMacAddress(String macAddress) {
        this.scanMacAddressList.clear();
        if (!TextUtils.isEmpty(macAddress)) {
            this.scanMacAddressList.add(macAddress);
        }
    }

    public void setSingleScanServiceUUID(String serviceUUID) {
        this.scanServiceUUID = serviceUUID;
    }

    public void setStopScanDelayTime(long stopScanDelayTime) {
        this.stopScanDelayTime = stopScanDelayTime;
    }

    /**
     * Plain scan mode: results go to nortevexScanCallBack and nothing is connected automatically.
     */
    public void startScan(Context mContext){
        try {
            //检查蓝牙是否开启
            if (!NortevexBleCommandUtil.isBlueEnable(mContext)) {
                DebugLog.e(TAG, "请开启手机系统蓝牙");
                isScanning = false;
                if (nortevexScanCallBack != null) {
                    mHandler.removeCallbacksAndMessages(null);
                    nortevexScanCallBack.stopScan();
                }
                return;
            }
            // Stopping first unregisters the shared scanCallback before it is registered again,
            // and clears scanner so a fresh one is fetched below.
            if (isScanning) {
                stopScan();
            }
            // 移除上次扫描未执行的停止任务，避免提前停止本次扫描
            mHandler.removeCallbacksAndMessages(null);
            // Set before startScan so that the first results to arrive are already routed to the
            // listener.
            isScanAndConnect = false;
            isScanning = true;
            if (scanner == null) {
                scanner = BluetoothLeScannerCompat.getScanner();
            }
            long stopDelay = stopScanDelayTime > 0 ? stopScanDelayTime : 3000;//如果不设置，默认3s
            // With no filters every advertiser is reported; the only filtering is the name check
            // in onScanResult.
            scanner.startScan(null,buildScanSettings(), scanCallback);
            // Reset only after the start call returns without throwing, so the retry budget counts
            // consecutive failures only.
            startRetryCount = 0;
            // If a match or an outside stopScan has already ended the scan, isScanning is false
            // and this timer does nothing.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isScanning) {
                        stopScan();
                        if (nortevexScanCallBack != null) {
                            mHandler.removeCallbacksAndMessages(null);
                            nortevexScanCallBack.stopScan();
                        }
                    }
                }
            }, stopDelay);
        } catch (Exception e) {
            e.printStackTrace();
            if (isStartRetryUsedUp()) {
                return;
            }
            // Retries after 2 ms, stopping first so the callback is unregistered, then restarting
            // with the context stored in the field rather than the one passed to this call.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopScan();
                    startScan(NortevexScanManager.this.mContext);
                }
            }, 2);
        }
    }


    /**
     * Scan-and-connect mode for one target address; the first matching result stops the scan and
     * starts a connection.
     */
    public void startScanAndConnect(Context mContext, String address) {
        try {
            //检查蓝牙是否开启
            if (!NortevexBleCommandUtil.isBlueEnable(mContext)) {
                DebugLog.e(TAG, "请开启手机系统蓝牙");
                // Unlike startScan, no listener is told that the scan stopped when Bluetooth is
                // off.
                isScanning = false;
                return;
            }
            if (isScanning) {
                stopScan();
            }
            mHandler.removeCallbacksAndMessages(null);
            scanMacAddressList.clear();
            if (!TextUtils.isEmpty(address)) {
                // Upper-cased because matching compares exact strings with the address the scanner
                // reports.
                scanMacAddressList.add(address.toUpperCase());
            }
            isScanAndConnect = true;
            isScanning = true;
            if (scanner == null) {
                scanner = BluetoothLeScannerCompat.getScanner();
            }
            //小米手机Android 12及以上按MAC地址过滤扫描
            if (DeviceUtils.isXiaomi() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // This device and version branch filters by address inside the scanner; every
                // other device scans unfiltered and matches addresses in scanCallback.
                scanner.startScan(buildScanFilters(scanMacAddressList), buildScanSettings(), scanCallback);
            } else {
                scanner.startScan(null,buildScanSettings(), scanCallback);
            }
            startRetryCount = 0;
            // The fallback here is 5000 ms, not the 3000 ms used by startScan.
            long stopDelay = stopScanDelayTime > 0 ? stopScanDelayTime : 5000;//时长不大于0时默认5s
            mHandler.postDelayed(() -> {
                if (isScanning) {
                    stopScan();
                    if (nortevexScanCallBack != null) {
                        mHandler.removeCallbacksAndMessages(null);
                        nortevexScanCallBack.stopScan();
                    }
                }
            }, stopDelay);
        } catch (Exception e) {
            e.printStackTrace();
            if (isStartRetryUsedUp()) {
                return;
            }
            mHandler.postDelayed(() -> {
                stopScan();
                // An empty list means the failed call had no address, so there is nothing to
                // retry.
                if (CommonBleUtils.isEmptyList(scanMacAddressList)) {
                    return;
                }
                // get(0) is read before the call, so the address survives the clear() that
                // startScanAndConnect does on this same list.
                startScanAndConnect(NortevexScanManager.this.mContext, scanMacAddressList.get(0));
            }, 2);
        }
    }

    /**
     * Reconnect variant for several addresses; it checks location as well as Bluetooth and uses a
     * fixed 9-second timeout.
     */
    public void startScanAndConnectRunService(Context mContext, List<String> macAddressList) {
        try {
            if (!NortevexBleCommandUtil.isBlueEnable(mContext)) {
                SDCardUtil.writeBleLog("系统蓝牙未开启，无法自动重连", SDCardUtil.BLE_CONNECT_LOG);
                isScanning = false;
                return;
            }
            // Stored so that scanCallback and later retries use this context when they reach
            // NortevexProductManager.
            this.mContext = mContext;
            if (isScanning) {
                stopScan();
            }
            // When a requirement is missing it returns after the earlier stopScan, so isScanning
            // is already false and no timer is posted.
            if (checkPermission()) {
                DebugLog.e(TAG, "请打开手机定位和蓝牙权限");
                SDCardUtil.writeBleLog("", SDCardUtil.BLE_CONNECT_LOG);
                return;
            }
            DebugLog.e(TAG, "开始启动蓝牙扫描...");
            mHandler.removeCallbacksAndMessages(null);
            scanMacAddressList.clear();
            isScanAndConnect = true;
            isScanning = true;
            if (scanner == null) {
                scanner = BluetoothLeScannerCompat.getScanner();
            }
            // With a null or empty argument the list stays empty; the scan still runs, but in this
            // mode no result can match, so it ends at the timeout.
            if (macAddressList != null && !macAddressList.isEmpty()) {
                scanMacAddressList.addAll(macAddressList);
            }
            //小米手机Android 12及以上按MAC地址过滤扫描
            if (DeviceUtils.isXiaomi() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                scanner.startScan(buildScanFilters(scanMacAddressList), buildScanSettings(), scanCallback);
            } else {
                scanner.startScan(null,buildScanSettings(), scanCallback);
            }
            startRetryCount = 0;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isScanning) {
                        stopScan();
                        if (nortevexScanCallBack != null) {
                            mHandler.removeCallbacksAndMessages(null);
                            nortevexScanCallBack.stopScan();
                        }
                    }
                }

            }, 9 * 1000);
        } catch (Exception e) {
            // Writes the same prefix and message twice, once to the debug log (after printing the
            // stack trace) and once to the file log.
            DebugLog.e(TAG, ExceptionLogBuilderUtil.printStackTraceAndStart(e, "startScanAndConnectRunService==").append(e.getMessage()).toString());
            SDCardUtil.writeBleLog(ExceptionMessageUtil.appendExceptionMessage(e, new StringBuilder().append("startScanAndConnectRunService==")), SDCardUtil.BLE_OTHER_LOG);
            if (isStartRetryUsedUp()) {
                return;
            }
            // This retry uses the context passed to the failing call, which the anonymous Runnable
            // captures, not the field.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopScan();
                    if (CommonBleUtils.isEmptyList(scanMacAddressList)) {
                        return;
                    }
                    // 传入副本，避免重试时清空列表后丢失地址
                    startScanAndConnectRunService(mContext, new ArrayList<>(scanMacAddressList));
                }
            }, 2);
        }
    }

    /**
     * 启动扫描失败后最多重试3次；重试用完时结束扫描并通知调用方
     */
    private boolean isStartRetryUsedUp() {
        // Post-increment: counts 0, 1 and 2 return false and allow three retries; on the fourth
        // failure in a row the count is 3, so the scan is ended and true is returned.
        if (startRetryCount++ < 3) {
            return false;
        }
        // Reset so that a later, unrelated start has the full retry budget again.
        startRetryCount = 0;
        stopScan();
        if (nortevexScanCallBack != null) {
            nortevexScanCallBack.stopScan();
        }
        return true;
    }

    /**
     * Does not touch the handler, so callers that must cancel the auto-stop timer clear it
     * themselves; isScanning becomes false even if the stop call throws.
     */
    public void stopScan() {
        try {
            if (scanCallback != null && scanner != null) {
                scanner.stopScan(scanCallback);
                scanner = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        isScanning = false;
    }


    /**
     * Builds one address filter per entry; a null or empty list gives an empty filter list.
     */
    private List<ScanFilter> buildScanFilters(List<String> macAddressList) {
        List<ScanFilter> scanFilters = new ArrayList<>();
        if (macAddressList != null && !macAddressList.isEmpty()) {
            for (String address : macAddressList) {
                ScanFilter scanFilter = new ScanFilter.Builder()
                        .setDeviceAddress(address)
                        .build();
                scanFilters.add(scanFilter);
                // 添加到扫描过滤列表中
            }
        }
        return scanFilters;
    }

    /**
     * One instance serves every mode; how a result is handled is decided when it arrives, by
     * reading isScanAndConnect.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @SuppressLint("MissingPermission")
        @Override
        public void onBatchScanResults(List<ScanResult> results) {

            // Plain scan mode forwards the whole batch unfiltered, without the name check that
            // onScanResult applies.
            if (!isScanAndConnect) {
                if (nortevexScanCallBack != null){
                    nortevexScanCallBack.onBatchScanResults(results);
                }
                return;
            }

            if (scanMacAddressList.isEmpty()) {
                return;
            }

            // Every result in the batch is checked; each one that matches stops the scan and calls
            // connectNortevexBle with its device.
            for (ScanResult result : results) {
                if (result.getDevice().getAddress() != null && scanMacAddressList.contains(result.getDevice().getAddress())) {
                    stopScan();
                    String savedMac = NortevexSDKBLE.getInstance().getMac();
                    SDCardUtil.writeBleLog(LogStringBuilder.create("")
                            .append(result.getDevice().getName())
                            .append("")
                            .append(result.getDevice().getAddress()).toString(), SDCardUtil.BLE_CONNECT_LOG);
                    // If a saved MAC exists, a scanned address that differs from it marks DFU
                    // mode; with no saved MAC the mode is always cleared.
                    if (!TextUtils.isEmpty(savedMac)) {
                        //通过普通mac和扫描到的广播mac地址来判断是否是dfu模式
                        boolean isEqual = result.getDevice().getAddress().equals(savedMac);
                        NortevexProductManager.getInstance(mContext).setIsDfuModel(!isEqual);
                    } else {
                        NortevexProductManager.getInstance(mContext).setIsDfuModel(false);
                    }
                    NortevexProductManager.getInstance(mContext).connectNortevexBle(result.getDevice());
                }
            }

        }

        @Override
        public void onScanFailed(int errorCode) {
            // Failures in scan-and-connect mode are not reported to anyone; only plain scans pass
            // them on.
            if (!isScanAndConnect) {
                if (nortevexScanCallBack != null) {
                    nortevexScanCallBack.onScanFailed(errorCode);
                }
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @SuppressLint("MissingPermission")
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A result is dropped only when both the device and its scan record lack a name, so a
            // device named only in its advertisement still passes.
            if (result.getDevice().getName() == null && (result.getScanRecord() == null || result.getScanRecord().getDeviceName() == null)) {
                return;
            }
            if (!isScanAndConnect) {
                if (nortevexScanCallBack != null) {
                    nortevexScanCallBack.onScanResult(callbackType, result);
                }
                return;
            }

            // The result needs a non-empty target list and an exact address match, or it is
            // ignored.
            if (scanMacAddressList.isEmpty() || result.getDevice().getAddress() == null || !scanMacAddressList.contains(result.getDevice().getAddress())) {
                return;
            }
            // Stopping before connecting keeps the scanner from delivering further results during
            // the connection, and lets the pending timer see that isScanning is false.
            stopScan();
            SDCardUtil.writeBleLog("" + result.getDevice().getName() + "" + result.getDevice().getAddress(), SDCardUtil.BLE_CONNECT_LOG);
            String savedMac = NortevexSDKBLE.getInstance().getMac();
            if (!TextUtils.isEmpty(savedMac)) {
                //通过普通mac和扫描到的广播mac地址来判断是否是dfu模式
                boolean isEqual = result.getDevice().getAddress().equals(savedMac);
                NortevexProductManager.getInstance(mContext).setIsDfuModel(!isEqual);
            } else {
                NortevexProductManager.getInstance(mContext).setIsDfuModel(false);
            }
            NortevexProductManager.getInstance(mContext).connectNortevexBle(result.getDevice());

        }

    };


    /**
     * Low-latency mode with aggressive matching and every match reported gives the fastest
     * discovery, at the cost of more radio use.
     */
    private ScanSettings buildScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);

        return builder.build();
    }

    public static final int REQUEST_BLEPERMISSION = 100;// 蓝牙权限申请


    @NonNull
    private static final String[] getBelowAndroid12NeedPermissions() {
        return new String[] {
                android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION
        };
    }
    @NonNull
    private static final String[] getNeedAboveAndroid12Permissions() {
        return new String[] {
                android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_ADVERTISE,
                android.Manifest.permission.BLUETOOTH_CONNECT
        };
    }


}
