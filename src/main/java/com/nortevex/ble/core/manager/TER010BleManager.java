/*
 * Describes one device type's BLE layout for NortevexBleManager: fixed service, read/notify, write
 * and descriptor UUIDs, and an optional command to queue before data is received. A single shared
 * instance comes from getInstance, and setNeedClearDataDeviceBeforeMonitor or the two-argument
 * constructor decides whether that command is queued.
 */
package com.nortevex.ble.core.manager;

import android.content.Context;

import com.nortevex.ble.core.NortevexBleCommandUtil;
import com.nortevex.ble.core.base.NortevexBleManager;
import com.nortevex.ble.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class TER010BleManager extends NortevexBleManager {

    /**
     * Shared buffer: every call to getCmdByBeforeReceiveDataList clears and refills this same
     * list, so callers must not keep an earlier result.
     */
    private List<byte[]> commandList = new ArrayList<>();
    private volatile static TER010BleManager instance;
    private boolean isNeedClearDataDeviceBeforeMonitor;

    public TER010BleManager(Context context) {
        super(context);
    }

    /**
     * Returns an empty list when the flag is false; otherwise it logs and returns exactly one
     * status write request built with sequence 2 and value 2.
     */
    private List<byte[]> getCmdByBeforeReceiveDataList() {
        commandList.clear();
        if (isNeedClearDataDeviceBeforeMonitor) {
            DebugLog.d("TER010BleManager开启业务状态");
            commandList.add(NortevexBleCommandUtil.getStatusWriteReq(getSeq(), (byte) 2));
        }
        return commandList;
    }

    public static TER010BleManager getInstance(Context context) {
        if (instance == null) {
            synchronized (TER010BleManager.class) {
                if (instance == null) {
                    // Built with the one-argument constructor, so the flag starts false until the
                    // setter is called.
                    instance = new TER010BleManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Constant, so every request built here carries sequence byte 2.
     */
    public byte getSeq() {
        return 2;
    }

    @Override
    public String getBleServiceUUID() {
        return "0000fff0-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getBleReadUUID() {
        return "0000fff4-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getBleNotifyUUID() {
        return "0000fff4-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getBleDescriptorUUID() {
        return "00002902-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getBleWriteUUID() {
        return "0000fff1-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public List<byte[]> getCmdByBeforeReceiveData() {
        return getCmdByBeforeReceiveDataList();
    }

    public void setNeedClearDataDeviceBeforeMonitor(boolean needClearDataDeviceBeforeMonitor) {
        isNeedClearDataDeviceBeforeMonitor = needClearDataDeviceBeforeMonitor;
    }


    public void resetSingleInstance() {
        instance = null;
    }

    public TER010BleManager(Context context, boolean isNeedClearDataDeviceBeforeMonitor) {
        super(context);
        this.isNeedClearDataDeviceBeforeMonitor = isNeedClearDataDeviceBeforeMonitor;
    }

}
