/*
 * Collects what is known of one device: name, MAC, serial, model, an int status, an int battery
 * value and two version strings, all through plain accessors. It also builds a log form of these
 * values with LogStringBuilder.
 */
package com.nortevex.nortevex_sdk.bean.entity;

import com.nortevex.ble.core.LogStringBuilder;

import java.io.Serializable;

public class THBleInfo implements Serializable {

    private String deviceName;
    private String deviceMac;
    private String deviceSn;
    private String deviceModel;
    /**
     * status and battery are ints and read 0 on a new object, so a value that was never set looks
     * the same as a real 0.
     */
    private int status;
    private int battery;
    private String systemVersion;
    private String bootVersion;

    public int getBattery() {
        return battery;
    }

    public String getBootVersion() {
        return bootVersion;
    }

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

    public int getStatus() {
        return status;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setBootVersion(String bootVersion) {
        this.bootVersion = bootVersion;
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

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }


    /**
     * Builds the text in field declaration order; string fields are wrapped in single quotes,
     * while the ", status=" and ", battery=" labels are followed by the bare int with no quotes. A
     * field added to the class shows in logs only once it is appended here.
     */
    @Override
    public String toString() {
        return LogStringBuilder.create("THBleInfo{deviceName='").append(deviceName).append('\'')
                .append(", deviceMac='").append(deviceMac).append('\'')
                .append(", deviceSn='").append(deviceSn).append('\'')
                .append(", deviceModel='").append(deviceModel).append('\'')
                .append(", status=").append(status)
                .append(", battery=").append(battery)
                .append(", systemVersion='").append(systemVersion).append('\'')
                .append(", bootVersion='").append(bootVersion).append('\'')
                .append('}').toString();
    }
}
