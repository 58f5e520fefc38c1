/*
 * Maps NortevexBleManager onto one device type's GATT UUIDs, choosing a DFU or normal set from the
 * isDfuModel field. It also supplies an optional status write to send before data is received. One
 * shared instance is built lazily by getInstance and cleared by resetSingleInstance.
 */
package com.nortevex.ble.core.manager;

import android.content.Context;

import com.nortevex.ble.core.NortevexBleCommandUtil;
import com.nortevex.ble.core.base.NortevexBleManager;
import com.nortevex.ble.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class TER030BleManager extends NortevexBleManager {

    /**
     * One list is reused across calls; each request clears it, so earlier results do not survive.
     */
    private List<byte[]> commandList = new ArrayList<>();
    private volatile static TER030BleManager instance;
    private boolean isDfuModel;
    private boolean isNeedClearDataDeviceBeforeMonitor;

    public TER030BleManager(Context context, boolean isDfuModel) {
        super(context);
        this.isDfuModel = isDfuModel;
    }

    /**
     * Empty unless the clear-data flag is set, in which case it logs and adds one status write
     * request with sequence 2 and value 2.
     */
    private List<byte[]> getCmdByBeforeReceiveDataList() {
        commandList.clear();
        if (isNeedClearDataDeviceBeforeMonitor) {
            DebugLog.d("TER030BleManager开启业务状态");
            commandList.add(NortevexBleCommandUtil.getStatusWriteReq(getSeq(), (byte) 2));
        }
        return commandList;
    }

    public static TER030BleManager getInstance(Context context, boolean isDfuModel) {
        if (instance == null) {
            synchronized (TER030BleManager.class) {
                if (instance == null) {
                    instance = new TER030BleManager(context, isDfuModel);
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
        // In DFU mode service, read and notify share one UUID, while getBleWriteUUID returns a
        // different one for writes.
        return isDfuModel ? "8e400001-f315-4f60-9fb8-838830daea50" : "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    }

    @Override
    public String getBleReadUUID() {
        return isDfuModel ? "8e400001-f315-4f60-9fb8-838830daea50" : "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    }

    @Override
    public String getBleNotifyUUID() {
        return isDfuModel ? "8e400001-f315-4f60-9fb8-838830daea50" : "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    }

    @Override
    public String getBleDescriptorUUID() {
        return "00002902-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getBleWriteUUID() {
        return isDfuModel ? "8ec90002-f315-4f60-9fb8-838830daea50" : "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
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

    /**
     * Leaves isDfuModel false, so this object always reports the normal UUID set, and no command
     * is queued until the setter is called.
     */
    public TER030BleManager(Context context) {
        super(context);
    }

}
