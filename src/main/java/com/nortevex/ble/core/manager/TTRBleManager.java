/*
 * Describes one device type's GATT layout for NortevexBleManager, keyed on an integer connectType
 * fixed when the object is built. It always queues a status read request before data is received.
 * getInstance shares one object across callers until resetSingleInstance clears it, and
 * connectType from later getInstance calls has no effect.
 */
package com.nortevex.ble.core.manager;

import android.content.Context;

import com.nortevex.ble.core.NortevexBleCommandUtil;
import com.nortevex.ble.core.base.NortevexBleManager;

import java.util.ArrayList;
import java.util.List;

public class TTRBleManager extends NortevexBleManager {
    private List<byte[]> commandList = new ArrayList<>();
    private volatile static TTRBleManager instance;
    /**
     * Selects the UUID set; only values 1 and 2 are recognised, and both map to the same UUIDs.
     */
    private int connectType;
    private boolean isNeedClearDataDeviceBeforeMonitor;

    public TTRBleManager(Context context, int connectType) {
        super(context);
        this.connectType = connectType;
    }

    /**
     * The list is cleared first, so repeated calls yield one entry rather than a growing queue;
     * the result does not depend on the clear-data flag.
     */
    private List<byte[]> getCmdByBeforeReceiveDataList() {
        commandList.clear();
        commandList.add(NortevexBleCommandUtil.getStatusReadReq(getSeq()));
        return commandList;
    }

    public static TTRBleManager getInstance(Context context, int connectType) {
        if (instance == null) {
            synchronized (TTRBleManager.class) {
                if (instance == null) {
                    instance = new TTRBleManager(context, connectType);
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
        // Any connectType other than 1 or 2 falls through to an empty string, and every getter
        // below does the same, so an unexpected type yields empty UUIDs for all lookups.
        switch (connectType) {
            case 2:
                return "0000fff0-0000-1000-8000-00805f9b34fb";
            case 1:
                return "0000fff0-0000-1000-8000-00805f9b34fb";
        }
        return "";
    }

    @Override
    public String getBleReadUUID() {
        switch (connectType) {
            case 2:
                return "0000fff4-0000-1000-8000-00805f9b34fb";
            case 1:
                return "0000fff4-0000-1000-8000-00805f9b34fb";
        }
        return "";
    }

    @Override
    public String getBleNotifyUUID() {
        switch (connectType) {
            case 2:
                return "0000fff4-0000-1000-8000-00805f9b34fb";
            case 1:
                return "0000fff4-0000-1000-8000-00805f9b34fb";
        }
        return "";
    }

    @Override
    public String getBleDescriptorUUID() {
        switch (connectType) {
            case 2:
                return "00002902-0000-1000-8000-00805f9b34fb";
            case 1:
                return "00002902-0000-1000-8000-00805f9b34fb";
        }
        return "";
    }

    @Override
    public String getBleWriteUUID() {
        switch (connectType) {
            case 2:
                // Writes go to a characteristic separate from the one used for read and notify.
                return "0000fff3-0000-1000-8000-00805f9b34fb";
            case 1:
                return "0000fff3-0000-1000-8000-00805f9b34fb";
        }
        return "";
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
     * Argument order differs from the two-argument constructor: the flag comes first and
     * connectType last.
     */
    public TTRBleManager(Context context, boolean isNeedClearDataDeviceBeforeMonitor, int connectType) {
        super(context);
        this.connectType = connectType;
        this.isNeedClearDataDeviceBeforeMonitor = isNeedClearDataDeviceBeforeMonitor;
    }

}
