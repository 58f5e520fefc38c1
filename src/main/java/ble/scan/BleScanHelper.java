/*
 * Runs BLE scans through one manager, keeping only results whose advertised and device names are
 * present and match a short list of supported models. The scan works in two modes. In collect
 * mode, accepted results are gathered and handed to onScanComplete when the manager calls
 * stopScan. In live mode, each accepted result goes to onDeviceFound, and a 5-second handler
 * timeout reports onScanTimeout.
 */
package ble.scan;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import ble.device.DeviceTypeUtil;
import ble.filter.DeviceNameFilter;

import com.nortevex.ble.scanner.NortevexScanCallBack;
import com.nortevex.ble.scanner.NortevexScanManager;
import com.nortevex.nortevex_sdk.SdkSession;
import com.nortevex.nortevex_sdk.bean.entity.ScanedBleDevice;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Wraps one shared NortevexScanManager. Each startScan installs a fresh ScanCallback, so filtering
 * and collected results start empty on every scan.
 */
public class BleScanHelper {
    public final Context context;
    public NortevexScanManager scanManager;
    public ScanListener listener;
    /**
     * Handler() with no argument binds to the looper of the thread that constructs this helper, so
     * that thread must have one.
     */
    public final Handler handler = new Handler();

    public interface ScanListener {
        void onDeviceFound(ScanResult result);
        
        /**
         * 扫描完成回调（收集模式下扫描结束时调用，扫描失败时也会调用）
         * @param results 所有扫描结果，扫描失败时为null
         */
        void onScanComplete(List<ScanResult> results);
        
        void onScanTimeout();
    }

    public BleScanHelper(Context context) {
        this.context = context;
    }

    // 判断列表中是否已有同名设备（忽略大小写和首尾空格）
    public static boolean containsSameName(BleScanHelper helper, ScanResult result, List<ScanResult> list) {
        if (list == null || list.isEmpty()) return false;
        for (ScanResult r : list) {
            if (r == null || result.getScanRecord() == null || r.getScanRecord() == null) continue;
            String name1 = result.getScanRecord().getDeviceName();
            String name2 = r.getScanRecord().getDeviceName();
            if (!TextUtils.isEmpty(name1) && !TextUtils.isEmpty(name2)
                    && name1.toUpperCase().trim().equals(name2.toUpperCase().trim())) {
                return true;
            }
        }
        return false;
    }
    /**
     * 启动扫描
     * @param collectResults 是否收集所有扫描结果后统一回调（true=收集模式，false=实时回调模式）
     */
    public void startScan(boolean collectResults) {
        // Any running scan is stopped before the manager is reconfigured.
        if (scanManager != null) {
            scanManager.stopScan();
        }
        
        // 初始化扫描管理器
        if (scanManager == null) {
            scanManager = NortevexScanManager.getInstance(context);
        }
        scanManager.resetScanStatus(false);
        scanManager.setIsSingleScan(false);
        // The 5000 ms stop delay matches the 5-second timeout posted below.
        scanManager.setStopScanDelayTime(5000L);
        
        // 设置扫描回调
        scanManager.setNortevexScanCallBack(new ScanCallback(collectResults));
        
        // 清除之前的定时器
        handler.removeCallbacksAndMessages(null);
        
        // 开始扫描
        scanManager.startScan(context);
        
        // 5秒后超时
        handler.postDelayed(() -> {
            // In collect mode no timeout is reported; the result list arrives through the
            // callback's stopScan instead.
            if (listener != null && !collectResults) {
                listener.onScanTimeout();
            }
        }, 5000);
    }


    public class ScanCallback implements NortevexScanCallBack {
        /**
         * Filled only in collect mode, and it is also the list checked for duplicate names. In
         * live mode it stays empty, so a name can be reported more than once.
         */
        public final List<ScanResult> results = new ArrayList<>();
        public final DeviceNameFilter nameFilter = new DeviceNameFilter();
        public final boolean collectResults;  // 是否收集所有结果后统一回调

        public ScanCallback(boolean collectResults) {
            this.collectResults = collectResults;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            processResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results pass through the same filter one by one.
            for (ScanResult result : results) {
                processResult(result);
            }
        }

        @Override
        public void checkLocalBleStatus(boolean ok, String msg) {
        }

        @Override
        public void stopScan() {
            // The collected list is delivered in collect mode only; live mode ignores this
            // callback.
            if (collectResults && listener != null) {
                listener.onScanComplete(results);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failure is reported as onScanComplete(null) in both modes.
            if (listener != null) {
                listener.onScanComplete(null);
            }
        }

        /**
         * synchronized so the duplicate check and the add to results happen as one step.
         */
        public final synchronized void processResult(ScanResult result) {
            if (result.getScanRecord() == null
                    || TextUtils.isEmpty(result.getScanRecord().getDeviceName())
                    || containsSameName(BleScanHelper.this,result, results)) {
                return;
            }

            // 过滤设备：仅保留支持的型号
            Context appContext = SdkSession.SingletonHolder.instance.context;
            BluetoothDevice bluetoothDevice = result.getDevice();
            int rssi = result.getRssi();
            // The model list is rebuilt on every call. A name whose only match is the first TER01
            // variant checked below, which is not in the list, gets a null type.
            List<String> supportedModels = new ArrayList<>();
            supportedModels.add("TER011");
            supportedModels.add("TER012");
            supportedModels.add("EP-3");
            supportedModels.add("DFU012");
            ScanedBleDevice device = null;
            if (bluetoothDevice != null && !TextUtils.isEmpty(bluetoothDevice.getName())) {
                String name = bluetoothDevice.getName().trim();
                String deviceType;
                // Branch order matters: any name containing TER01 is decided here and never
                // reaches the later checks.
                if (name.contains("TER01")) {
                    if (name.contains("TER010") && supportedModels.contains("TER010")
                            || name.contains("TER011") && supportedModels.contains("TER011")
                            || name.contains("TER012") && supportedModels.contains("TER012")) {
                        deviceType = DeviceTypeUtil.resolve(appContext, -1, name);
                    } else {
                        deviceType = null;
                    }
                } else if (name.contains("DFU012") && supportedModels.contains("DFU012")) {
                    deviceType = DeviceTypeUtil.resolve(appContext, -1, name);
                } else if (name.contains("EP-3") && supportedModels.contains("EP-3")) {
                    deviceType = DeviceTypeUtil.resolve(appContext, -1, name);
                } else {
                    deviceType = null;
                }
                if (deviceType != null) {
                    device = new ScanedBleDevice(bluetoothDevice, rssi, deviceType, name);
                }
            }

            // The ScanedBleDevice only marks acceptance; listeners receive the raw ScanResult.
            if (device != null) {
                if (collectResults) {
                    // 收集模式：先保存到列表，停止扫描后统一回调
                    results.add(result);
                } else {
                    // 实时回调模式：立即通知监听器
                    if (listener != null) {
                        listener.onDeviceFound(result);
                    }
                }
            }
        }
    }
}
