/*
 * Holds the GATT service, characteristic and descriptor UUID strings for each device model,
 * grouped by a model prefix. Several groups share values: TER011, TER030 and TFEM use one
 * identical set. TER010, TTR01 and TTR03 share the service and read UUIDs but differ in the write
 * characteristic. In every group NOTIFY is an alias of READ, so notifications are expected on the
 * read characteristic.
 */
package com.nortevex.ble.core;

public interface NortevexBleUUID {
    public static final String BLE_TER011_UUID_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String BLE_TER011_UUID_READ = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String BLE_TER011_UUID_WRITE = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    /**
     * 0x2902 is the standard Client Characteristic Configuration Descriptor, which is written to
     * turn on notifications for a characteristic.
     */
    public static final String BLE_TER011_UUID_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String BLE_TER011_UUID_NOTIFY = BLE_TER011_UUID_READ;

    /**
     * Only a service UUID is defined for the EP3 DFU group, with no characteristics.
     */
    public static final String BLE_EP3_DFU_UUID_SERVICE = "3345c2f0-6f36-45c5-8541-92f56728d5f3";

    public static final String BLE_TER010_UUID_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String BLE_TER010_UUID_READ = "0000fff4-0000-1000-8000-00805f9b34fb";
    /**
     * TER010 writes to fff1, while TTR01 and TTR03 below write to fff3 under the same fff0
     * service.
     */
    public static final String BLE_TER010_UUID_WRITE = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String BLE_TER010_UUID_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String BLE_TER010_UUID_NOTIFY = BLE_TER010_UUID_READ;

    public static final String BLE_TER030_UUID_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String BLE_TER030_UUID_READ = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String BLE_TER030_UUID_WRITE = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String BLE_TER030_UUID_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String BLE_TER030_UUID_NOTIFY = BLE_TER030_UUID_READ;

    public static final String BLE_TFEM_UUID_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String BLE_TFEM_UUID_READ = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String BLE_TFEM_UUID_WRITE = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String BLE_TFEM_UUID_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String BLE_TFEM_UUID_NOTIFY = BLE_TFEM_UUID_READ;

    /**
     * In the TER030 DFU group, READ and NOTIFY reuse the service string itself rather than a
     * separate characteristic UUID.
     */
    public static final String BLE_TER030_DFU_UUID_SERVICE = "8e400001-f315-4f60-9fb8-838830daea50";
    public static final String BLE_TER030_DFU_UUID_READ = BLE_TER030_DFU_UUID_SERVICE;
    public static final String BLE_TER030_DFU_UUID_WRITE = "8ec90002-f315-4f60-9fb8-838830daea50";
    public static final String BLE_TER030_DFU_UUID_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String BLE_TER030_DFU_UUID_NOTIFY = BLE_TER030_DFU_UUID_READ;

    /**
     * In the TER011 DFU group, the service, read, write and notify values are all one string, so a
     * lookup by any of these roles resolves to the same UUID.
     */
    public static final String BLE_TER011_DFU_UUID_SERVICE = "8ec90003-f315-4f60-9fb8-838830daea50";
    public static final String BLE_TER011_DFU_UUID_READ = BLE_TER011_DFU_UUID_SERVICE;
    public static final String BLE_TER011_DFU_UUID_WRITE = BLE_TER011_DFU_UUID_SERVICE;
    public static final String BLE_TER011_DFU_UUID_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String BLE_TER011_DFU_UUID_NOTIFY = BLE_TER011_DFU_UUID_READ;

    public static final String BLE_TTR01_UUID_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String BLE_TTR01_UUID_READ = "0000fff4-0000-1000-8000-00805f9b34fb";
    public static final String BLE_TTR01_UUID_WRITE = "0000fff3-0000-1000-8000-00805f9b34fb";
    public static final String BLE_TTR01_UUID_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String BLE_TTR01_UUID_NOTIFY = BLE_TTR01_UUID_READ;

    public static final String BLE_TTR03_UUID_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String BLE_TTR03_UUID_READ = "0000fff4-0000-1000-8000-00805f9b34fb";
    public static final String BLE_TTR03_UUID_WRITE = "0000fff3-0000-1000-8000-00805f9b34fb";
    public static final String BLE_TTR03_UUID_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String BLE_TTR03_UUID_NOTIFY = BLE_TTR03_UUID_READ;
}
