/*
 * Routes NortevexBleManager to the GATT UUIDs of one device type and builds the optional command
 * list sent before data is received. It picks between two UUID sets from the isDfuModel flag fixed
 * at construction. getInstance keeps one shared object, and the flag set through
 * setNeedClearDataDeviceBeforeMonitor or the three-argument constructor controls whether a status
 * write request is queued.
 */
package com.nortevex.ble.core.manager;

import android.content.Context;

import com.nortevex.ble.core.NortevexBleCommandUtil;
import com.nortevex.ble.core.base.NortevexBleManager;
import com.nortevex.ble.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class TER011BleManager extends NortevexBleManager {
    /**
     * The same list object is returned by each call after being cleared, so an earlier result
     * changes under the caller.
     */
    private List<byte[]> commandList = new ArrayList<>();
    private volatile static TER011BleManager instance;
    private boolean isDfuModel;
    private boolean isNeedClearDataDeviceBeforeMonitor;

    public TER011BleManager(Context context, boolean isDfuModel) {
        super(context);
        this.isDfuModel = isDfuModel;
    }

    /**
     * With the flag off the list is empty; with it on, a debug line is logged and the list holds
     * one status write request with sequence 2 and value 2.
     */
    private List<byte[]> getCmdByBeforeReceiveDataList() {
        commandList.clear();
        if (isNeedClearDataDeviceBeforeMonitor) {
            DebugLog.d("TER011BleManager开启业务状态");
            commandList.add(NortevexBleCommandUtil.getStatusWriteReq(getSeq(), (byte) 2));
        }
        return commandList;
    }

    /**
     * isDfuModel is captured only when the first instance is created; a later call with a
     * different flag still gets the old UUID set until resetSingleInstance.
     */
    public static TER011BleManager getInstance(Context context, boolean isDfuModel) {
        if (instance == null) {
            synchronized (TER011BleManager.class) {
                if (instance == null) {
                    instance = new TER011BleManager(context, isDfuModel);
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
        // In DFU mode service, read, notify and write all use one UUID; otherwise service,
        // read/notify and write each use their own.
        return isDfuModel ? "8ec90003-f315-4f60-9fb8-838830daea50" : "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    }

    @Override
    public String getBleReadUUID() {
        return isDfuModel ? "8ec90003-f315-4f60-9fb8-838830daea50" : "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    }

    @Override
    public String getBleNotifyUUID() {
        return isDfuModel ? "8ec90003-f315-4f60-9fb8-838830daea50" : "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    }

    @Override
    public String getBleDescriptorUUID() {
        return "00002902-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getBleWriteUUID() {
        return isDfuModel ? "8ec90003-f315-4f60-9fb8-838830daea50" : "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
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

    public TER011BleManager(Context context, boolean isDfuModel, boolean isNeedClearDataDeviceBeforeMonitor) {
        super(context);
        this.isDfuModel = isDfuModel;
        this.isNeedClearDataDeviceBeforeMonitor = isNeedClearDataDeviceBeforeMonitor;
    }
}
