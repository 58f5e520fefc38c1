/*
 * Supplies the GATT service, characteristic and descriptor UUIDs that NortevexBleManager needs for
 * one device type, plus the commands to send before data is received, which here is always an
 * empty list. A lazily built, process-wide instance is handed out by getInstance and dropped by
 * resetSingleInstance, so the next getInstance call builds a fresh one. Each UUID getter asks
 * NortevexProductManager on every call whether the DFU model is active, so a change to that shared
 * flag switches the UUIDs without rebuilding this manager.
 */
package com.nortevex.ble.core.manager;

import android.content.Context;

import com.nortevex.ble.core.base.NortevexBleManager;
import com.nortevex.ble.core.base.NortevexProductManager;

import java.util.ArrayList;
import java.util.List;

public class EP3BleManager extends NortevexBleManager {

    /**
     * Reused on every call: it is cleared and returned as the same object, so a list obtained
     * earlier is emptied by the next request.
     */
    private List<byte[]> commandList = new ArrayList<>();
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built object to other
     * threads.
     */
    private volatile static EP3BleManager instance;
    private boolean isDfuModel;
    private boolean isNeedClearDataDeviceBeforeMonitor;

    public EP3BleManager(Context context, boolean isDfuModel) {
        super(context);
        this.isDfuModel = isDfuModel;
    }

    private List<byte[]> getCmdByBeforeReceiveDataList() {
        commandList.clear();
        return commandList;
    }

    /**
     * Only the first call's context and flag are used; later calls return the existing object
     * until resetSingleInstance sets it to null.
     */
    public static EP3BleManager getInstance(Context context, boolean isDfuModel) {
        if (instance == null) {
            synchronized (EP3BleManager.class) {
                if (instance == null) {
                    instance = new EP3BleManager(context, isDfuModel);
                }
            }
        }
        return instance;
    }

    public byte getSeq() {
        return 2;
    }

    @Override
    public String getBleServiceUUID() {
        return NortevexProductManager.getInstance(mContext).isDfuModel() ? "3345c2f0-6f36-45c5-8541-92f56728d5f3" : "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    }

    @Override
    public String getBleReadUUID() {
        return NortevexProductManager.getInstance(mContext).isDfuModel() ? "8ec90003-f315-4f60-9fb8-838830daea50" : "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    }

    @Override
    public String getBleNotifyUUID() {
        return NortevexProductManager.getInstance(mContext).isDfuModel() ? "8ec90003-f315-4f60-9fb8-838830daea50" : "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    }

    @Override
    public String getBleDescriptorUUID() {
        // Both branches give the standard Client Characteristic Configuration descriptor, so DFU
        // mode does not change it.
        return NortevexProductManager.getInstance(mContext).isDfuModel() ? "00002902-0000-1000-8000-00805f9b34fb" : "00002902-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getBleWriteUUID() {
        return NortevexProductManager.getInstance(mContext).isDfuModel() ? "8ec90003-f315-4f60-9fb8-838830daea50" : "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    }

    @Override
    public List<byte[]> getCmdByBeforeReceiveData() {
        return getCmdByBeforeReceiveDataList();
    }

    public void resetSingleInstance() {
        instance = null;
    }

    public void setNeedClearDataDeviceBeforeMonitor(boolean needClearDataDeviceBeforeMonitor) {
        isNeedClearDataDeviceBeforeMonitor = needClearDataDeviceBeforeMonitor;
    }

    public EP3BleManager(Context context, boolean isDfuModel, boolean isNeedClearDataDeviceBeforeMonitor) {
        super(context);
        this.isDfuModel = isDfuModel;
        this.isNeedClearDataDeviceBeforeMonitor = isNeedClearDataDeviceBeforeMonitor;
    }
}
