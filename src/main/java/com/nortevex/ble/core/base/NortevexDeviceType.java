/*
 * Holds string constants for device types. These include names compared against advertised device
 * names (TER010 is used in NortevexBleManager's fallback service check), DFU-mode names, and
 * two-digit item numbers with "-1" for unknown.
 */
package com.nortevex.ble.core.base;

/**
 * 所有设备类型
 */
public class NortevexDeviceType {
    public static final String BLE_DEVICE_TFEM = "TFEM";
    public static final String BLE_DEVICE_EP_3 = "EP-3";
    public static final String BLE_DEVICE_EP_3_DFU = "DFUEP-3";

    /**
     * Holds the same string as BLE_DEVICE_LLX, so comparisons against either constant match the
     * same names.
     */
    public static final String BLE_DEVICE_TER010_LLX = "LLX";

    /**
     * Item numbers are two-character strings and are not declared in numeric order; TTR is "05"
     * and TER011 is "07".
     */
    public static final String BLE_DEVICE_TER010_ITEMNO = "02";
    public static final String BLE_DEVICE_TER030_ITEMNO = "03";
    public static final String BLE_DEVICE_TBPR010_ITEMNO = "04";
    public static final String BLE_DEVICE_SPO_ITEMNO = "06";
    public static final String BLE_DEVICE_TFEM_ITEMNO = "08";
    public static final String BLE_DEVICE_TER011_ITEMNO = "07";
    public static final String BLE_DEVICE_TTR_ITEMNO = "05";
    public static final String BLE_DEVICE_BECG1200_A = "BECG1200-A";
    public static final String BLE_DEVICE_TER010 = "TER010";
    public static final String BLE_DEVICE_TER011 = "TER011";
    public static final String BLE_DEVICE_TER012 = "TER012";
    public static final String BLE_DEVICE_TER030 = "TER030";
    public static final String BLE_DEVICE_TTR = "TTR";
    public static final String BLE_DEVICE_TTR_01 = "TTR01";
    public static final String BLE_DEVICE_TTR_03 = "TTR03";
    public static final String BLE_DEVICE_TER011_DFU = "DFU011";
    public static final String BLE_DEVICE_TER012_DFU = "DFU012";
    public static final String BLE_DEVICE_TER030_DFU = "DFU030";
    public static final String BLE_DEVICE_TBPR010 = "TBPR01";
    public static final String BLE_DEVICE_UNKNOW_ITEMNO = "-1";
    public static final String BLE_DEVICE_LLX = "LLX";

}
