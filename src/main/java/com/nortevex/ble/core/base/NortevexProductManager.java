/*
 * Keeps one BLE manager object per device MAC address and routes connect and disconnect requests
 * to it. A lookup by MAC runs first; when it misses, a manager is picked from the upper-cased
 * device name and either freshly built or taken from the type's shared getInstance. The choice
 * depends on isSupportConnectSameTypeDevice. The managers are stored in a concurrent map that
 * connectNortevexBle, the getters and disConnectNortevexBle all share. Flags set on this singleton
 * reach a manager only when it is created or looked up by name, so the setters should be called
 * before connecting.
 */
package com.nortevex.ble.core.base;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.nortevex.ble.core.LogStringBuilder;
import com.nortevex.ble.core.NortevexBleCommandUtil;
import com.nortevex.ble.core.TimeoutableRequest;
import com.nortevex.ble.core.manager.EP3BleManager;
import com.nortevex.ble.core.manager.TER010BleManager;
import com.nortevex.ble.core.manager.TER011BleManager;
import com.nortevex.ble.core.manager.TER012BleManager;
import com.nortevex.ble.core.manager.TER030BleManager;
import com.nortevex.ble.core.manager.TFEMBleManager;
import com.nortevex.ble.core.manager.TTRBleManager;
import com.nortevex.ble.utils.DebugLog;
import com.nortevex.ble.utils.SDCardUtil;
import com.nortevex.nortevex_sdk.service.NortevexBleService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NortevexProductManager {

    private static final String TAG = "NortevexProductManager";

    /**
     * Stored from the first getInstance call only; a Context passed to later calls is ignored.
     */
    private Context mContext;

    /**
     * Copied into every manager that the name-based lookup returns or creates, so a change reaches
     * existing managers only on their next lookup by name.
     */
    private boolean isNeedClearDataDeviceBeforeMonitor = false;
    /**
     * 是否支持同时连接多个同类型设备（为 true 时每台设备新建独立的 BleManager）
     */
    private boolean isSupportConnectSameTypeDevice = false;

    /**
     * The field is volatile so the double-checked locking in getInstance never hands out a partly
     * built object.
     */
    private volatile static NortevexProductManager instance;

    /**
     * Read only when a manager is constructed (TER011, TER012, EP3, TER030 branches); changing it
     * later does not alter managers already in the map.
     */
    private boolean isDfuModel;

    /**
     * Keyed by MAC address. ConcurrentHashMap rejects null keys, which is why every lookup checks
     * the MAC for null or empty first.
     */
    public Map<String, NortevexBleManager> bleManagerMap = new ConcurrentHashMap<>();

    private NortevexProductManager(Context context) {
        mContext = context;
    }

    /**
     * The unsynchronized first check skips the lock once the instance exists; the second check
     * inside the lock stops two racing threads from each building one.
     */
    public static NortevexProductManager getInstance(Context context) {
        if (instance == null) {
            synchronized (NortevexProductManager.class) {
                if (instance == null) {
                    instance = new NortevexProductManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Only the first manager stored for a MAC is kept; later calls for the same key are silently
     * ignored. The service callback is attached only if the service instance exists at that
     * moment.
     */
    private void putNortevexBleManager(String mac, NortevexBleManager nortevexBleManager) {
        if (!bleManagerMap.containsKey(mac)) {
            if (NortevexBleService.instance != null) {
                nortevexBleManager.setNortevexConnectAndDataCallBack(NortevexBleService.instance);
            }
            bleManagerMap.put(mac, nortevexBleManager);
        }
    }


    /**
     * Each failed precondition (null device, empty name, empty MAC, Bluetooth off) writes a log
     * line and returns without connecting or creating anything.
     */
    public void connectNortevexBle(BluetoothDevice currentConnectDevice) {
        if (currentConnectDevice == null) {
            SDCardUtil.writeBleLog("", SDCardUtil.BLE_CONNECT_LOG);
            return;
        }
        String currentConnectDeviceName = currentConnectDevice.getName();
        if (TextUtils.isEmpty(currentConnectDeviceName)) {
            SDCardUtil.writeBleLog("设备名称为空", SDCardUtil.BLE_CONNECT_LOG);
            return;
        }
        String currentConnectMac = currentConnectDevice.getAddress();
        if (TextUtils.isEmpty(currentConnectMac)) {
            SDCardUtil.writeBleLog("", SDCardUtil.BLE_CONNECT_LOG);
            return;
        }
        if (!NortevexBleCommandUtil.isBlueEnable(mContext)) {
            SDCardUtil.writeBleLog("", SDCardUtil.BLE_CONNECT_LOG);
            return;
        }

        SDCardUtil.writeBleLog(LogStringBuilder.create("").append(currentConnectDeviceName).append("").append(currentConnectMac).toString(), SDCardUtil.BLE_CONNECT_LOG);
        // A manager already stored under this MAC is used as is; the name check that could replace
        // a mismatched entry runs only when there is none.
        NortevexBleManager bleManager = getNortevexBleManagerByMac(currentConnectMac);
        if (bleManager == null) {
            bleManager = getNortevexMangerByDeviceNameAndAddress(currentConnectDeviceName, currentConnectMac);
        }
        if (bleManager == null) {
            SDCardUtil.writeBleLog("nortevexBleManager为空", SDCardUtil.BLE_CONNECT_LOG);
            return;
        }
        // The timeout is 60 * 1000 = 60000 ms. Auto-connect is disabled, so a device out of range
        // fails within the timeout instead of waiting indefinitely. The request only starts once
        // enqueue is called.
        bleManager.connect(currentConnectDevice)
                .timeout(60 * 1000)
                .done(device -> DebugLog.e(TAG, "Device initiated"))
                .useAutoConnect(false)
                .enqueue();
    }

    public void disConnectNortevexBle(String disConnectMac) {
        disConnectNortevexBle(disConnectMac, null);
    }

    /**
     * Returns the live map, not a copy; callers that modify it change this manager's state.
     */
    public Map<String, NortevexBleManager> getBleManagerMap() {
        return bleManagerMap;
    }

    /**
     * Unlike getNortevexBleManagerByMac, this can create and store a manager when none exists for
     * the MAC. A null device throws inside the try and yields null.
     */
    public NortevexBleManager getNortevexBleManagerByDevice(BluetoothDevice currentConnectDevice) {
        try {
            String currentConnectMac = currentConnectDevice.getAddress();
            if (TextUtils.isEmpty(currentConnectMac) || !bleManagerMap.containsKey(currentConnectMac)) {//如果为空或者没有对应Key，重新生成
                return getNortevexMangerByDeviceNameAndAddress(currentConnectDevice.getName(), currentConnectDevice.getAddress());
            }

            // A null entry is refused by ConcurrentHashMap, so after the containsKey check this
            // can only fire if another thread removed the key in between.
            if (bleManagerMap.get(currentConnectMac) == null) {
                return getNortevexMangerByDeviceNameAndAddress(currentConnectDevice.getName(), currentConnectDevice.getAddress());
            }

            return bleManagerMap.get(currentConnectMac);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Purely a read; it never creates a manager. It returns null for a null or empty MAC or an
     * unknown key.
     */
    public NortevexBleManager getNortevexBleManagerByMac(String mac) {
        try {
            if (TextUtils.isEmpty(mac) || !bleManagerMap.containsKey(mac)) {
                return null;
            }
            return bleManagerMap.get(mac);
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Returns the manager for this MAC, reusing a stored one only when its device model prefix
     * matches the name given here. Otherwise it builds or fetches one by name and stores it.
     */
    public NortevexBleManager getNortevexMangerByDeviceNameAndAddress(String currentConnectDeviceName, String currentConnectMac) {
        if (TextUtils.isEmpty(currentConnectDeviceName)) {
            DebugLog.e(TAG, "deviceName is null==");
            return null;
        }
        if (TextUtils.isEmpty(currentConnectMac)) {
            DebugLog.e(TAG, "deviceAddress is null==");
            return null;
        }

        NortevexBleManager nortevexBleManager = getNortevexBleManagerByMac(currentConnectMac);
        if (nortevexBleManager != null) {
            String bleManagerDeviceName = "";
            if (nortevexBleManager.getBluetoothDevice() != null) {
                // The model prefix is the text before the first '-', upper-cased. For example,
                // "tfem-0012" gives "TFEM", and a name without '-' is used whole.
                bleManagerDeviceName = nortevexBleManager.getBluetoothDevice().getName().split("-")[0].toUpperCase();
            }
            String currentConnectDeviceType = currentConnectDeviceName.split("-")[0].toUpperCase();
            DebugLog.e(TAG, "bleManagerDeviceName===currentConnectDeviceName==" + bleManagerDeviceName + "," + currentConnectDeviceType);
            // If the stored device reports "TFEM-01" and the new name is "TFEM-77", both prefixes
            // are "TFEM" and the stored manager is returned. If the prefixes differ, the entry is
            // removed so a branch below can store a new one.
            if (bleManagerDeviceName.equalsIgnoreCase(currentConnectDeviceType)) {
                return nortevexBleManager;
            } else {
                //如果不一样，则重新生成个新的
                bleManagerMap.remove(currentConnectMac);
            }
        }


        // The branches are tested in order on the upper-cased full name and the first match wins,
        // so a name matching several tests goes to the earliest branch.
        if (currentConnectDeviceName.toUpperCase().contains("TFEM")) {
            DebugLog.e(TAG, "currentConnectDeviceType 胎心主机==");
            TFEMBleManager tfemBleManager;
            // A fresh instance lets several devices of one type each have their own manager;
            // getInstance makes all devices of that type share one object.
            if (isSupportConnectSameTypeDevice) {
                tfemBleManager = new TFEMBleManager(mContext);
            } else {
                tfemBleManager = TFEMBleManager.getInstance(mContext);
            }
            tfemBleManager.setNeedClearDataDeviceBeforeMonitor(isNeedClearDataDeviceBeforeMonitor);
            putNortevexBleManager(currentConnectMac, tfemBleManager);
        } else if (currentConnectDeviceName.toUpperCase().contains("") || currentConnectDeviceName.toUpperCase().contains("")) {
            DebugLog.e(TAG, "currentConnectDeviceType 单通道010主机==");
            TER010BleManager ter010BleManager;
            if (isSupportConnectSameTypeDevice) {
                ter010BleManager = new TER010BleManager(mContext);
            } else {
                ter010BleManager = TER010BleManager.getInstance(mContext);
            }
            ter010BleManager.setNeedClearDataDeviceBeforeMonitor(isNeedClearDataDeviceBeforeMonitor);
            putNortevexBleManager(currentConnectMac, ter010BleManager);
        } else if (currentConnectDeviceName.toUpperCase().contains("") || currentConnectDeviceName.toUpperCase().contains("")) {
            DebugLog.e(TAG, "currentConnectDeviceType 单通道011主机==");
            TER011BleManager ter011BleManager;
            // This branch, and the TER012 and EP3 ones, reuse a stored manager for the MAC by
            // casting it to the branch's class before falling back to construction.
            if (bleManagerMap.get(currentConnectMac) != null) {
                ter011BleManager = (TER011BleManager) bleManagerMap.get(currentConnectMac);
            } else {
                if (isSupportConnectSameTypeDevice) {
                    ter011BleManager = new TER011BleManager(mContext, isDfuModel);
                } else {
                    ter011BleManager = TER011BleManager.getInstance(mContext, isDfuModel);
                }
            }
            ter011BleManager.setNeedClearDataDeviceBeforeMonitor(isNeedClearDataDeviceBeforeMonitor);
            putNortevexBleManager(currentConnectMac, ter011BleManager);
        } else if (currentConnectDeviceName.toUpperCase().contains("") || currentConnectDeviceName.toUpperCase().contains("")) {
            DebugLog.e(TAG, "currentConnectDeviceType 单通道012主机==");
            TER012BleManager ter012BleManager;
            if (bleManagerMap.get(currentConnectMac) != null) {
                ter012BleManager = (TER012BleManager) bleManagerMap.get(currentConnectMac);
            } else {
                if (isSupportConnectSameTypeDevice) {
                    ter012BleManager = new TER012BleManager(mContext, isDfuModel);
                } else {
                    ter012BleManager = TER012BleManager.getInstance(mContext, isDfuModel);
                }
            }
            ter012BleManager.setNeedClearDataDeviceBeforeMonitor(isNeedClearDataDeviceBeforeMonitor);
            putNortevexBleManager(currentConnectMac, ter012BleManager);
        } else if (currentConnectDeviceName.toUpperCase().contains("") || currentConnectDeviceName.toUpperCase().contains("DFUEP-3")) {
            DebugLog.e(TAG, "currentConnectDeviceType 单通道EP-3主机==");
            EP3BleManager ep3BleManager;
            if (bleManagerMap.get(currentConnectMac) != null) {
                ep3BleManager = (EP3BleManager) bleManagerMap.get(currentConnectMac);
            } else {
                if (isSupportConnectSameTypeDevice) {
                    ep3BleManager = new EP3BleManager(mContext, isDfuModel);
                } else {
                    ep3BleManager = EP3BleManager.getInstance(mContext, isDfuModel);
                }
            }

            ep3BleManager.setNeedClearDataDeviceBeforeMonitor(isNeedClearDataDeviceBeforeMonitor);
            putNortevexBleManager(currentConnectMac, ep3BleManager);
        } else if (currentConnectDeviceName.toUpperCase().contains("") || currentConnectDeviceName.toUpperCase().contains("")) {
            DebugLog.e(TAG, "currentConnectDeviceType 三通道030主机==");
            TER030BleManager ter030BleManager;
            if (isSupportConnectSameTypeDevice) {
                ter030BleManager = new TER030BleManager(mContext, isDfuModel);
            } else {
                ter030BleManager = TER030BleManager.getInstance(mContext, isDfuModel);
            }
            ter030BleManager.setNeedClearDataDeviceBeforeMonitor(isNeedClearDataDeviceBeforeMonitor);
            putNortevexBleManager(currentConnectMac, ter030BleManager);
        } else if (currentConnectDeviceName.toUpperCase().contains("")) {
            DebugLog.e(TAG, "currentConnectDeviceType 体温主机==");
            if (currentConnectDeviceName.toUpperCase().contains("")) {
                TTRBleManager ttrBleManager;
                if (isSupportConnectSameTypeDevice) {
                    // Both TTR branches build the same class and differ only in the integer passed
                    // to it (1 here, 2 below).
                    ttrBleManager = new TTRBleManager(mContext, 1);
                } else {
                    ttrBleManager = TTRBleManager.getInstance(mContext, 1);
                }
                ttrBleManager.setNeedClearDataDeviceBeforeMonitor(isNeedClearDataDeviceBeforeMonitor);
                putNortevexBleManager(currentConnectMac, ttrBleManager);
            } else if (currentConnectDeviceName.toUpperCase().contains("")) {
                TTRBleManager ttrBleManager;
                if (isSupportConnectSameTypeDevice) {
                    ttrBleManager = new TTRBleManager(mContext, 2);
                } else {
                    ttrBleManager = TTRBleManager.getInstance(mContext, 2);
                }
                ttrBleManager.setNeedClearDataDeviceBeforeMonitor(isNeedClearDataDeviceBeforeMonitor);
                putNortevexBleManager(currentConnectMac, ttrBleManager);
            }
        }

        // Reads back from the map rather than returning the local variable. If an entry for this
        // MAC was already stored, putNortevexBleManager kept it, and that stored entry is what the
        // caller gets.
        return getNortevexBleManagerByMac(currentConnectMac);

    }

    public boolean isDfuModel() {
        return isDfuModel;
    }

    public boolean isNeedClearDataDeviceBeforeMonitor() {
        return isNeedClearDataDeviceBeforeMonitor;
    }

    public boolean isSupportConnectSameTypeDevice() {
        return isSupportConnectSameTypeDevice;
    }


    /**
     * Only affects managers constructed after this call.
     */
    public void setIsDfuModel(boolean isDfuModel) {
        this.isDfuModel = isDfuModel;
    }

    public void setNeedClearDataDevice(boolean needClearDataDeviceBeforeMonitor) {
        isNeedClearDataDeviceBeforeMonitor = needClearDataDeviceBeforeMonitor;
    }

    /**
     * Must be set before the first connect for a model; managers already in the map keep whatever
     * sharing they were created with.
     */
    public void setSupportConnectSameTypeDevice(boolean supportConnectSameTypeDevice) {
        isSupportConnectSameTypeDevice = supportConnectSameTypeDevice;
    }

    /**
     * An unknown or empty MAC returns at once without calling either callback method.
     */
    public void disConnectNortevexBle(String disConnectMac, DisconnectCallback disconnectCallback) {
        DebugLog.e(TAG, "disConnectThothBle=======");
        NortevexBleManager bleManager = getNortevexBleManagerByMac(disConnectMac);
        if (bleManager == null) {
            return;
        }


        DebugLog.e(TAG, "disConnectNortevexBle start");
        TimeoutableRequest timeoutableRequest = bleManager.disconnect();
        // onSucc runs as soon as the disconnect request is built, before it is enqueued, so it
        // does not wait for the link to actually drop.
        if (disconnectCallback != null) {
            disconnectCallback.onSucc();
        }
        timeoutableRequest.enqueue();

        // close is called right after enqueueing the disconnect, without waiting for it to finish.
        bleManager.close();

        // Each instanceof test is checked independently, so every matching type's
        // resetSingleInstance runs.
        if (bleManager instanceof TFEMBleManager) {
            ((TFEMBleManager) bleManager).resetSingleInstance();
        }
        if (bleManager instanceof TER010BleManager) {
            ((TER010BleManager) bleManager).resetSingleInstance();
        }
        if (bleManager instanceof TER011BleManager) {
            ((TER011BleManager) bleManager).resetSingleInstance();
        }
        if (bleManager instanceof TER012BleManager) {
            ((TER012BleManager) bleManager).resetSingleInstance();
        }
        if (bleManager instanceof EP3BleManager) {
            ((EP3BleManager) bleManager).resetSingleInstance();
        }
        if (bleManager instanceof TER030BleManager) {
            ((TER030BleManager) bleManager).resetSingleInstance();
        }
        if (bleManager instanceof TTRBleManager) {
            ((TTRBleManager) bleManager).resetSingleInstance();
        }

        DebugLog.e(TAG, "currentDisConnectMac==" + disConnectMac);
        // Removing the entry means the next connect for this MAC goes through the name-based
        // lookup and gets a new or re-fetched manager.
        if (bleManagerMap.containsKey(disConnectMac)) {
            NortevexBleManager nortevexBleManager = bleManagerMap.get(disConnectMac);
            if (nortevexBleManager != null) {
                bleManagerMap.remove(disConnectMac);
                nortevexBleManager.disconnect();
                nortevexBleManager.close();
            }
        }
    }


    /**
     * Only onSucc is called in the code shown; onFail is never invoked here.
     */
    public interface DisconnectCallback {
        void onSucc();

        void onFail();
    }
}
