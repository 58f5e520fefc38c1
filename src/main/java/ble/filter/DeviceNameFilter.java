package ble.filter;

/**
 * The name filter of a scan; BleScanHelper.ScanCallback applies its supported-model rules itself.
 */
public class DeviceNameFilter {
}
