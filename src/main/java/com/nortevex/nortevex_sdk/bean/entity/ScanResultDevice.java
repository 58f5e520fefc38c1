/*
 * Carries the name, MAC, serial and model strings of a found device and formats them for logs
 * through LogStringBuilder; it has no other logic.
 */
package com.nortevex.nortevex_sdk.bean.entity;

import com.nortevex.ble.core.LogStringBuilder;

import java.io.Serializable;

public class ScanResultDevice implements Serializable {

    private String deviceName;
    private String deviceMac;
    private String deviceSn;
    private String deviceModel;

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    /**
     * Appends each field after its label in declaration order, wraps every value in single quotes
     * and closes with a brace; a field added to the class appears in logs only once it is appended
     * here.
     */
    @Override
    public String toString() {
        return LogStringBuilder.create("ScanResultDevice{deviceName='").append(deviceName).append('\'')
                .append(", deviceMac='").append(deviceMac).append('\'')
                .append(", deviceSn='").append(deviceSn).append('\'')
                .append(", deviceModel='").append(deviceModel).append('\'')
                .append('}').toString();
    }
}
