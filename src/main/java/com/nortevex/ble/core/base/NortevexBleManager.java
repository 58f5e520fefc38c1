/*
 * Implements an abstract BLE manager on top of BleManager. During service discovery,
 * isRequiredServiceSupported looks up a service and its characteristics from UUIDs the subclass
 * supplies. For devices whose name contains TER010 it falls back to a fixed service, and it
 * accepts the device only if the notify and write characteristics have the needed properties.
 * initialize then queues, in order, enabling notifications, an optional PHY preference and each
 * startup command, and registers the notification listener. The characteristic fields are shared
 * state: they are filled at discovery and nulled on disconnect, so writes depend on discovery
 * having run.
 */
package com.nortevex.ble.core.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.nortevex.ble.callback.BeforeCallback;
import com.nortevex.ble.callback.DataReceivedCallback;
import com.nortevex.ble.callback.FailCallback;
import com.nortevex.ble.callback.PhyCallback;
import com.nortevex.ble.callback.RssiCallback;
import com.nortevex.ble.callback.SuccessCallback;
import com.nortevex.ble.core.BleManager;
import com.nortevex.ble.core.PhyRequest;
import com.nortevex.ble.core.ReadRssiRequest;
import com.nortevex.ble.core.RequestQueue;
import com.nortevex.ble.core.NortevexBleCommandUtil;
import com.nortevex.ble.core.NortevexConnectAndDataCallBack;
import com.nortevex.ble.core.WriteRequest;
import com.nortevex.ble.data.Data;
import com.nortevex.ble.data.DataFilter;
import com.nortevex.ble.observer.ConnectionObserver;
import com.nortevex.ble.utils.DebugLog;
import com.nortevex.ble.utils.SDCardUtil;

import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;

/**
 * Base manager for one BLE device type. Subclasses supply the service and characteristic UUIDs and
 * the commands to send first. Connection events, notifications and RSSI reads are passed on to
 * nortevexConnectAndDataCallBack, and silently dropped while it is null.
 */
public abstract class NortevexBleManager extends BleManager {
    private BluetoothGattCharacteristic ep3CtrlCharacteristic;
    private BluetoothGattCharacteristic ep3VerCharacteristic;
    private BluetoothGattCharacteristic ep3DataCharacteristic;
    private static final String TAG = "NortevexBleManager";
    public Context mContext;
    /**
     * Created lazily by getGattCallback, so the same instance is returned on every later call for
     * the life of this manager.
     */
    private NortevexBleManagerGattCallback nortevexBleManagerGattCallback;
    /**
     * Read afresh at every event, so replacing it through the field or the setter takes effect
     * from the next event on.
     */
    public NortevexConnectAndDataCallBack nortevexConnectAndDataCallBack;

    /**
     * Filled by isRequiredServiceSupported and nulled by onDeviceDisconnected. Within this class
     * only notifyCharacteristic and writeCharacteristic carry traffic.
     */
    private BluetoothGattCharacteristic serviceCharacteristic, readCharacteristic, descriptorCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic, writeCharacteristic;
    /**
     * Static, so one value is shared by every manager instance. It becomes true only when the
     * fixed fallback service is found for a TER010-named device. It becomes false when the
     * subclass service is found or the fallback is missing, and otherwise keeps its previous
     * value.
     */
    public static boolean isTer010New = false;
    /**
     * Reset before each attempt in sendCmdByBeforeReceiveData and set by that attempt's
     * notification callback when the reply matches the command. The worker thread reads it after
     * await returns.
     */
    public boolean exeStatus = false;

    //连接回调
    private ConnectionObserver connectionObserver = new ConnectionObserver() {
        @Override
        public void onDeviceConnecting(final BluetoothDevice device) {
            log(TAG, "ConnectionObserver onDeviceConnecting " + device.getName() + " " + device.getAddress());

            if (nortevexConnectAndDataCallBack != null) {
                nortevexConnectAndDataCallBack.onDeviceConnecting(device);
            }
        }

        @Override
        public void onDeviceConnected(final BluetoothDevice device) {
            log(TAG, "ConnectionObserver onDeviceConnected " + device.getName() + " " + device.getAddress());

            if (nortevexConnectAndDataCallBack != null) {
                nortevexConnectAndDataCallBack.onDeviceConnected(device);
            }
        }

        @Override
        public void onDeviceFailedToConnect(final BluetoothDevice device,
                                            final int reason) {
            log(TAG, "ConnectionObserver onDeviceFailedToConnect " + device.getName() + " " + device.getAddress());

            if (nortevexConnectAndDataCallBack != null) {
                nortevexConnectAndDataCallBack.onDeviceFailedToConnect(device, reason);
            }
        }

        @Override
        public void onDeviceReady(final BluetoothDevice device) {
            // Unlike the other events, this logs straight through DebugLog.e and appends the GATT
            // callback object to the message.
            DebugLog.e("ConnectionObserver onDeviceReady " + device.getName() + " " + device.getAddress() + nortevexBleManagerGattCallback);

            if (nortevexConnectAndDataCallBack != null) {
                nortevexConnectAndDataCallBack.onDeviceReady(device);
            }
        }

        @Override
        public void onDeviceDisconnecting(final BluetoothDevice device) {
            log(TAG, "ConnectionObserver onDeviceDisconnecting " + device.getName() + " " + device.getAddress());

            if (nortevexConnectAndDataCallBack != null) {
                nortevexConnectAndDataCallBack.onDeviceDisconnecting(device);
            }
        }

        @Override
        public void onDeviceDisconnected(final BluetoothDevice device,
                                         final int reason) {
            log(TAG, "ConnectionObserver onDeviceDisconnected " + device.getName() + " " + device.getAddress());

            if (nortevexConnectAndDataCallBack != null) {
                nortevexConnectAndDataCallBack.onDeviceDisconnected(device, reason);
            }
        }
    };


    /**
     * May return null or an empty list to send nothing. It is called up to three times per use, in
     * both initialize and sendCmdByBeforeReceiveData, so it should return the same commands each
     * time.
     */
    public abstract List<byte[]> getCmdByBeforeReceiveData();

    public NortevexConnectAndDataCallBack getNortevexConnectAndDataCallBack() {
        return nortevexConnectAndDataCallBack;
    }


    public void setNortevexConnectAndDataCallBack(NortevexConnectAndDataCallBack nortevexConnectAndDataCallBack) {
        this.nortevexConnectAndDataCallBack = nortevexConnectAndDataCallBack;
    }

    /**
     * All five getters must return strings that UUID.fromString accepts; it throws
     * IllegalArgumentException otherwise. The service UUID is parsed on every discovery, and the
     * other four are parsed whenever that service is found.
     */
    public abstract String getBleServiceUUID();

    public abstract String getBleReadUUID();

    public abstract String getBleWriteUUID();

    public abstract String getBleNotifyUUID();

    public abstract String getBleDescriptorUUID();

    /**
     * The observer is set here so that events from the very first connection attempt reach it.
     */
    public NortevexBleManager(Context context) {
        super(context);
        this.mContext = context;
        setConnectionObserver(connectionObserver);

    }

    @Override
    public BleManagerGattCallback getGattCallback() {
        if (nortevexBleManagerGattCallback == null) {
            nortevexBleManagerGattCallback = new NortevexBleManagerGattCallback();
        }
        return nortevexBleManagerGattCallback;
    }

    /**
     * As an inner class it reads the outer manager's UUID getters and writes its characteristic
     * fields directly. The private constructor leaves getGattCallback as the only place an
     * instance is created.
     */
    public class NortevexBleManagerGattCallback extends BleManagerGattCallback {

        private NortevexBleManagerGattCallback() {
        }

        /**
         * 校验gatt,获取服务支持的UUID
         */
        @Override
        public boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            boolean notifyValue = false;
            boolean writeValue = false;
            boolean result = false;


            // getService returns null when the device does not expose this service, which sends
            // control to the name-based fallback.
            final BluetoothGattService service = gatt.getService(UUID.fromString(getBleServiceUUID()));
            DebugLog.e(TAG, "isRequiredServiceSupported===入口====");
            // A device that advertises no name has a null name.
            final String deviceName = gatt.getDevice().getName() == null ? "" : gatt.getDevice().getName().trim();
            // Any characteristic the service lacks comes back null, and the property checks below
            // then turn that into a false result.
            if (service != null) {
                DebugLog.e(TAG, "isRequiredServiceSupported===服务特征值不为空====");
                serviceCharacteristic = service.getCharacteristic(UUID.fromString(getBleServiceUUID()));
                readCharacteristic = service.getCharacteristic(UUID.fromString(getBleReadUUID()));
                writeCharacteristic = service.getCharacteristic(UUID.fromString(getBleWriteUUID()));
                notifyCharacteristic = service.getCharacteristic(UUID.fromString(getBleNotifyUUID()));
                descriptorCharacteristic = service.getCharacteristic(UUID.fromString(getBleDescriptorUUID()));
                isTer010New = false;
            } else if (deviceName.toUpperCase().contains(NortevexDeviceType.BLE_DEVICE_TER010.toUpperCase())) {
                DebugLog.e(TAG, "isRequiredServiceSupported===主机名称包含ter010====");
                // 如果自定义UUID没有获取到,则尝试另一种UUID
                BluetoothGattService bootService = gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
                if (bootService != null) {
                    serviceCharacteristic = bootService.getCharacteristic(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
                    readCharacteristic = bootService.getCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"));
                    writeCharacteristic = bootService.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
                    notifyCharacteristic = bootService.getCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"));
                    descriptorCharacteristic = bootService.getCharacteristic(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    isTer010New = true;
                } else {
                    isTer010New = false;
                }
            }

            //通知特征
            if (notifyCharacteristic != null) {
                DebugLog.e(TAG, "isRequiredServiceSupported===通知特征值不为空====");
                // Accepted only if the PROPERTY_NOTIFY bit is set. For example, properties 0x10
                // pass, while 0x02 (read only) leaves notifyValue false.
                final int rxProperties = notifyCharacteristic.getProperties();
                notifyValue = (rxProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
            }

            //写特征
            if (writeCharacteristic != null) {
                DebugLog.e(TAG, "isRequiredServiceSupported===写特征值不为空====");
                final int txProperties = writeCharacteristic.getProperties();
                // WRITE_TYPE_DEFAULT means writes expect a response. Because writeValue tests
                // PROPERTY_WRITE, a characteristic offering only write-without-response is
                // rejected.
                int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                writeValue = (txProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
                writeCharacteristic.setWriteType(writeType);
            }
            // Both characteristics must exist and both property tests must pass; any single miss
            // makes the device unsupported.
            if (notifyCharacteristic != null && writeCharacteristic != null && notifyValue && writeValue) {
                result = true;
            }
            // =True, 支持当前设备
            // =False, 不支持当前设备
            return result;
        }

        //初始化
        @Override
        public void initialize() {
            // The subclass hook runs before any request is queued.
            if (nortevexConnectAndDataCallBack != null) {
                nortevexConnectAndDataCallBack.initialize();
            }

            // Notifications are enabled first, so replies to the startup commands queued later can
            // be received.
            final RequestQueue requestQueue = beginAtomicRequestQueue();
            // 设置通知
            requestQueue.add(enableNotifications(notifyCharacteristic));

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // The PHY query and request APIs exist only from API 26. On older systems the PHY step
            // is skipped and the queue holds just notifications and commands.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A PHY preference is requested only when coded PHY is supported. It then picks 2M
                // if available, otherwise 1M, and a failure is only logged at WARN.
                if (bluetoothAdapter.isLeCodedPhySupported()) {
                    DebugLog.e(TAG, "Requested PHY support====");
                    if (bluetoothAdapter.isLe2MPhySupported()) {
                        DebugLog.e(TAG, "Requested PHY support 2M LE====");
                        requestQueue.add(
                                setPreferredPhy(BluetoothDevice.PHY_LE_2M,
                                        BluetoothDevice.PHY_LE_2M,
                                        BluetoothDevice.PHY_OPTION_NO_PREFERRED)
                                        .fail((device, status) -> log(Log.WARN, "Requested PHY not supported: " + status))
                        );

                    } else {
                        DebugLog.e(TAG, "Requested PHY support 1M LE====");
                        requestQueue.add(
                                setPreferredPhy(BluetoothDevice.PHY_LE_1M,
                                        BluetoothDevice.PHY_LE_1M,
                                        BluetoothDevice.PHY_OPTION_NO_PREFERRED)
                                        .fail((device, status) -> log(Log.WARN, "Requested PHY not supported: " + status)));
                    }
                } else {
                    DebugLog.e(TAG, "Requested PHY not support====");
                }
            }

            //进入设备之前先执行指定命令的方法返回状态值
            if (getCmdByBeforeReceiveData() != null && getCmdByBeforeReceiveData().size() > 0) {
                List<byte[]> beforeCommands = getCmdByBeforeReceiveData();
                for (byte[] command : beforeCommands) {
                    requestQueue.add(writeCharacteristic(writeCharacteristic, command)
                    );
                }
            }
            // Logs once after every request in the queue has completed.
            requestQueue.done(device -> log(Log.INFO, "Target initialized"));
            requestQueue.enqueue();
            // 设置监听
            setNotificationCallback(notifyCharacteristic).with(notifyDataReceivedCallback);

        }

        @Override
        public boolean isOptionalServiceSupported(BluetoothGatt gatt) {
            return super.isOptionalServiceSupported(gatt);
        }

        /**
         * Nulling all five fields forces the next connection to fill them again through
         * isRequiredServiceSupported.
         */
        @Override
        public void onDeviceDisconnected() {
            log(TAG, "nortevexBleManager onDeviceDisconnected===");
            //清空特征对象
            notifyCharacteristic = null;
            writeCharacteristic = null;
            serviceCharacteristic = null;
            readCharacteristic = null;
            descriptorCharacteristic = null;
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicRead(gatt, characteristic);
        }
    }


    //特征点通知监听回调
    private DataReceivedCallback notifyDataReceivedCallback = new DataReceivedCallback() {
        @Override
        public void onDataReceived(BluetoothDevice device, Data data) {
            if (nortevexConnectAndDataCallBack != null) {
                nortevexConnectAndDataCallBack.onDataReceived(device, data);
            }
        }
    };

    /**
     * Routes all of the base class's log output to DebugLog.e under one tag. The priority is
     * ignored, so WARN and INFO messages look alike.
     */
    @Override
    public void log(int priority, String log) {
        DebugLog.e("NortevexBleManager", log);
    }

    public void log(String tag, String message) {
        DebugLog.e(tag, message);
    }

    private void writeCmdLog(String message) {
        SDCardUtil.writeBleLog(message, "蓝牙命令", SDCardUtil.currentMonitorNo);
    }

    /**
     * ble state management ,read rssi interface
     */
    public void readRssiInfo() {
        // The value arrives through rssiCallback, which forwards it to
        // nortevexConnectAndDataCallBack.
        final ReadRssiRequest request = readRssi();
        request.with(rssiCallback);
        request.enqueue();
    }

    /**
     * The result only reaches phyCallback, which logs it and does not forward it to
     * nortevexConnectAndDataCallBack.
     */
    public void readPhyParam() {
        final PhyRequest request = readPhy();
        request.with(phyCallback);
        request.enqueue();
    }

    private RssiCallback rssiCallback = new RssiCallback() {
        @Override
        public void onRssiRead(BluetoothDevice device, int rssi) {
            if (nortevexConnectAndDataCallBack != null) {
                nortevexConnectAndDataCallBack.onRssiRead(device, rssi);
            }
        }
    };

    /**
     * Expects BluetoothDevice PHY constants. The request is enqueued on its own, and a rejection
     * is only logged at WARN, not reported to the caller.
     */
    public void setPhyParam(int txPhy, int rxPhy, int phyOptions) {
        setPreferredPhy(txPhy, rxPhy, phyOptions)
                .fail((device, status) -> log(Log.WARN, "Requested PHY not supported: " + status))
                .enqueue();
    }

    private PhyCallback phyCallback = new PhyCallback() {
        @Override
        public void onPhyChanged(BluetoothDevice device, int txPhy, int rxPhy) {
            // The new PHY values are only written to the log.
            log(TAG, NortevexBleManager.this + " NortevexBleManager phyCallback " + device.getName() +
                    " " + device.getAddress() + " " + txPhy + " " + rxPhy);
        }
    };


    /**
     * The frame layout as read here is byte 1 operation, byte 2 type id, byte 3 index and payload
     * from byte 4. Every case only logs its result.
     */
    private void parseBleCommand(byte[] bleData) {
        byte bModuleType = bleData[2]; /* Type */
        switch (bModuleType) {

            case NortevexBleCommandUtil.FW_ID: { /* fw Version */
                if (bleData.length > 4){
                    // The payload is decoded as ASCII. For example, a 9-byte frame gives a
                    // 5-character string from bytes 4 to 8. A frame of 4 bytes or fewer is
                    // skipped.
                    String fwVersionNo = new String(bleData, 4, bleData.length - 4, Charset.forName("US-ASCII"));
                    log(TAG, "111111fwVersionNo " + fwVersionNo);
                }
                break;
            }
            case NortevexBleCommandUtil.BT_ID: { /* bt Version */
                if (bleData.length > 4){
                    String btVersionNo = new String(bleData, 4, bleData.length - 4, Charset.forName("US-ASCII"));
                    log(TAG, "111111btVersionNo " + btVersionNo);
                }
                break;
            }

            case NortevexBleCommandUtil.SN_ID: { /* SNNo */
                if (bleData.length > 4){
                    String snNo = new String(bleData, 4, bleData.length - 4, Charset.forName("US-ASCII"));
                    log(TAG, "111111snNo " + snNo);
                }
                break;
            }
            case NortevexBleCommandUtil.POWER_ID: { /* Power */
                if (bleData.length > 4) {
                    try {
                        // The battery byte is placed after a leading zero to form the two bytes
                        // bytes2Short reads. Any exception there is swallowed, so nothing is
                        // logged.
                        byte bBattery = bleData[4];
                        byte[] buffer = new byte[2];
                        buffer[0] = 0;
                        buffer[1] = bBattery;
                        int nBattery = NortevexBleCommandUtil.bytes2Short(buffer);
                        log(TAG, "111111电量:" + nBattery);
                    } catch (Exception e) {
                    }

                }
                break;
            }
            case NortevexBleCommandUtil.BUSSTATUS_ID: { /* IndBusy */
                if (bleData[1] == 3) {
                    // Device Status
                    if (bleData[4] == 0) {
                        Log.d(TAG, "111111业务状态写入成功");
                    }
                } else if (bleData[1] == 1 && bleData[4] == 1) {
                    Log.d(TAG, "111111业务状态已开启");
                }

                break;
            }
            case NortevexBleCommandUtil.CLEARDATA_ID: { /* IndClear Data */
                if (bleData[1] == 3) {
                    if (bleData[4] == 0) {
                        log(TAG, "111111Clear Data Ok");
                    }
                }
                break;
            }

        }

    }

    /**
     * Runs on a new thread because each attempt blocks in await for up to 5000 ms. It returns at
     * once, and the thread's outcome is visible only through the log.
     */
    public void sendCmdByBeforeReceiveData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //进入设备之前先执行指定命令的方法返回状态值
                int index = 0;
                if (getCmdByBeforeReceiveData() != null && getCmdByBeforeReceiveData().size() > 0) {
                    List<byte[]> beforeCommands = getCmdByBeforeReceiveData();

                    // Runs size*10 attempts in total. The index moves on only after a matching
                    // reply and wraps at the end. For example, two commands that always succeed
                    // give 20 attempts: A, B, A, B and so on, ten each.
                    for (int i = 0; i < beforeCommands.size() * 10; i++) {
                        exeStatus = false;
                        byte[] command = beforeCommands.get(index);
                        try {
                            log(Log.INFO, "##################################waitForNotification " + getBluetoothDevice().getName() + " start test " + i);
                            // The write is attached as the trigger, so the command goes out and
                            // the wait for a notification on notifyCharacteristic starts together.
                            // A timeout or failure throws from await and is caught below.
                            waitForNotification(notifyCharacteristic)
                                    .timeout(5000L)
                                    .filter(new DataFilter() {
                                        @Override
                                        public boolean filter(byte[] data) {
                                            return false;
                                        }
                                    })
                                    .trigger(writeCharacteristic(writeCharacteristic, command).done(device -> {
                                        log(Log.INFO, "waitForNotification triggerWrite status command sent");
                                    }))
                                    .with(new DataReceivedCallback() {
                                        @Override
                                        public void onDataReceived(BluetoothDevice device, Data data) {
                                            log(Log.INFO, "waitForNotification with Read status command sent" + data.toString());

                                            // Reads bytes 1 to 3 of the command, so each command
                                            // needs at least 4 bytes.
                                            byte commandId = command[2];
                                            byte commandIndex = command[3];
                                            byte operation = command[1];
                                            // Only operation 0 (read) and 2 (write) can set
                                            // exeStatus. A command with any other operation byte
                                            // is retried until the attempts run out or the device
                                            // stops being ready.
                                            if (operation == 0) {
                                                //only read
                                                if (NortevexBleCommandUtil.isReadReqRes(commandId, commandIndex, data.getValue())) {
                                                    parseBleCommand(data.getValue());
                                                    exeStatus = true;
                                                }
                                            } else if (operation == 2) {
                                                if (NortevexBleCommandUtil.isWriteReqRes(commandId, commandIndex, data.getValue())) {
                                                    parseBleCommand(data.getValue());

                                                    exeStatus = true;
                                                }
                                            }

                                        }
                                    }).await();
                            log(Log.INFO, "waitForNotification end test " + i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (exeStatus) {
                            log(Log.WARN, "waitForNotification  " + new Data(command).toString());


                            // Modulo keeps the index in range. With 3 commands, index 2 plus 1
                            // gives 3, and 3 % 3 returns it to 0.
                            index += 1;
                            index = index % beforeCommands.size();
                        } else {
                            log(Log.ERROR, "waitForNotification  " + new Data(command).toString());

                            // If the device is still ready, the loop retries the same command on
                            // the next attempt. Otherwise it stops early.
                            if (!isReady()) {
                                break;
                            }
                        }
                    }
                }
            }
        }).start();

    }


    /**
     * @param bytes 需要写入到的数据
     */
    public void writeCmdData(byte[] bytes) {
        // Queues one write on writeCharacteristic. Any exception while building or queuing is
        // printed and swallowed, so the caller gets no failure signal.
        try {
            WriteRequest request = writeCharacteristic(writeCharacteristic, bytes);
            request.enqueue();
            request.before(new BeforeCallback() {
                @Override
                public void onRequestStarted(BluetoothDevice device) {

                }
            });
            request.done(new SuccessCallback() {
                @Override
                public void onRequestCompleted(BluetoothDevice device) {
                }
            });
            request.fail(new FailCallback() {
                @Override
                public void onRequestFailed(BluetoothDevice device, int status) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
