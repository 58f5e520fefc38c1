/*
 * Supplies one device type's GATT UUIDs and the commands to send before data is received to
 * NortevexBleManager. Every UUID getter asks NortevexProductManager for the current DFU state on
 * each call, so a change there takes effect on the next lookup without rebuilding this object. The
 * isDfuModel given to the constructors is stored, but the getters do not read it. getInstance
 * holds one shared object, and the clear-data flag decides whether a status write request is
 * queued.
 */
package com.nortevex.ble.core.manager;

import android.content.Context;

import com.nortevex.ble.core.NortevexBleCommandUtil;
import com.nortevex.ble.core.base.NortevexBleManager;
import com.nortevex.ble.core.base.NortevexProductManager;

import java.util.ArrayList;
import java.util.List;

public class TER012BleManager extends NortevexBleManager {

    /**
     * Cleared and refilled on each call and returned by reference, so a caller must use it before
     * asking again.
     */
    private List<byte[]> commandList = new ArrayList<>();
    private volatile static TER012BleManager instance;
    private boolean isDfuModel;
    private boolean isNeedClearDataDeviceBeforeMonitor;

    public TER012BleManager(Context context, boolean isDfuModel) {
        super(context);
        this.isDfuModel = isDfuModel;
    }

    /**
     * Example: after setNeedClearDataDeviceBeforeMonitor(true) the list holds one status write
     * request with sequence 2 and value 2; after false it is empty. Nothing is logged on either
     * path.
     */
    private List<byte[]> getCmdByBeforeReceiveDataList() {
        commandList.clear();
        if (isNeedClearDataDeviceBeforeMonitor) {
            commandList.add(NortevexBleCommandUtil.getStatusWriteReq(getSeq(), (byte) 2));
        }
        return commandList;
    }

    /**
     * First call wins: its context and flag build the instance, and later arguments are ignored
     * until resetSingleInstance sets it to null.
     */
    public static TER012BleManager getInstance(Context context, boolean isDfuModel) {
        if (instance == null) {
            synchronized (TER012BleManager.class) {
                if (instance == null) {
                    instance = new TER012BleManager(context, isDfuModel);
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
        return NortevexProductManager.getInstance(mContext).isDfuModel() ? "8ec90003-f315-4f60-9fb8-838830daea50" : "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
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
        // Both branches return the standard Client Characteristic Configuration descriptor.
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

    public TER012BleManager(Context context, boolean isDfuModel, boolean isNeedClearDataDeviceBeforeMonitor) {
        super(context);
        this.isDfuModel = isDfuModel;
        this.isNeedClearDataDeviceBeforeMonitor = isNeedClearDataDeviceBeforeMonitor;
    }


}
