/*
 * Gives NortevexBleManager the fixed GATT UUIDs of one device type and the command list to send
 * before data is received. One shared instance is built lazily by getInstance and dropped by
 * resetSingleInstance.
 */
package com.nortevex.ble.core.manager;

import android.content.Context;

import com.nortevex.ble.core.NortevexBleCommandUtil;
import com.nortevex.ble.core.base.NortevexBleManager;

import java.util.ArrayList;
import java.util.List;

public class TFEMBleManager extends NortevexBleManager {
    /**
     * Tag passed to log for this class's messages.
     */
    private static final String TAG = "TFEMBleManager";
    /**
     * Cleared and refilled by each call and returned as the same object, so a kept reference
     * changes on the next call.
     */
    private List<byte[]> commandList = new ArrayList<>();
    private volatile static TFEMBleManager instance;
    private boolean isNeedClearDataDeviceBeforeMonitor;

    public TFEMBleManager(Context context) {
        super(context);
    }

    /**
     * Whatever the flag, the list ends up with exactly one status read request carrying sequence
     * 2; the flag only selects which debug message is logged.
     */
    private List<byte[]> getCmdByBeforeReceiveDataList() {
        commandList.clear();
        if (isNeedClearDataDeviceBeforeMonitor) {
            log(TAG, "监测前需要清除主机数据");
            commandList.add(NortevexBleCommandUtil.getStatusReadReq(getSeq()));
        } else {
            log(TAG, "监测前不需要清除主机数据");
            commandList.add(NortevexBleCommandUtil.getStatusReadReq(getSeq()));
        }
        return commandList;
    }

    /**
     * Built with the one-argument constructor, so the flag starts false; later calls return the
     * existing object whatever context they pass.
     */
    public static TFEMBleManager getInstance(Context context) {
        if (instance == null) {
            synchronized (TFEMBleManager.class) {
                if (instance == null) {
                    instance = new TFEMBleManager(context);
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
        return "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    }

    @Override
    public String getBleReadUUID() {
        return "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    }

    @Override
    public String getBleNotifyUUID() {
        return "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    }

    @Override
    public String getBleDescriptorUUID() {
        return "00002902-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getBleWriteUUID() {
        return "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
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

    public TFEMBleManager(Context context, boolean isNeedClearDataDeviceBeforeMonitor) {
        super(context);
        this.isNeedClearDataDeviceBeforeMonitor = isNeedClearDataDeviceBeforeMonitor;
    }
}
