/*
 * Wraps an Android BluetoothDevice with its signal strength and display data (a shown name, a
 * default name, a selected flag and an icon int) for a list of scanned devices.
 */
package com.nortevex.nortevex_sdk.bean.entity;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

public class ScanedBleDevice implements Serializable {
    private BluetoothDevice bluetoothDevice;
    private int rssi;
    private String showName;
    private String defaultDeviceName;
    private boolean select;
    private int icon;


    /**
     * Sets only the device and the rssi; both names stay null, select stays false and icon stays 0
     * until their setters run.
     */
    public ScanedBleDevice(BluetoothDevice bluetoothDevice, int rssi) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
    }


    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public String getDefaultDeviceName() {
        return defaultDeviceName;
    }

    public int getIcon() {
        return icon;
    }

    public int getRssi() {
        return rssi;
    }

    public String getShowName() {
        return showName;
    }


    public boolean isSelect() {
        return select;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public void setDefaultDeviceName(String defaultDeviceName) {
        this.defaultDeviceName = defaultDeviceName;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    /**
     * Replaces the stored rssi in place, so the same object can be updated without building a new
     * one.
     */
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    /**
     * Also sets both names, but like the shorter constructor it leaves select false and icon 0.
     */
    public ScanedBleDevice(BluetoothDevice bluetoothDevice, int rssi, String showName, String defaultDeviceName) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
        this.showName = showName;
        this.defaultDeviceName = defaultDeviceName;
    }
}
