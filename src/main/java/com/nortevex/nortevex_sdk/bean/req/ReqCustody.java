/*
 * Request bean that names one custodyNo together with its device's name, MAC, SN and hardware
 * model, plus a status. It is Serializable and adds a toString that lists every field on one line.
 */
package com.nortevex.nortevex_sdk.bean.req;

import java.io.Serializable;

public class ReqCustody implements Serializable {
    private String custodyNo;//牵挂单号
    private String deviceName;//设备名称
    private String deviceMac;//设备MAC地址
    private String deviceSn;//设备SN
    private String deviceModel;//设备的硬件型号
    /**
     * custodyStatus is an Integer, so null means no status was set; unboxing it into an int
     * without a null check throws NullPointerException.
     */
    private Integer custodyStatus;//牵挂单的状态

    public String getCustodyNo() {
        return custodyNo;
    }

    public Integer getCustodyStatus() {
        return custodyStatus;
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

    public void setCustodyNo(String custodyNo) {
        this.custodyNo = custodyNo;
    }

    public void setCustodyStatus(Integer custodyStatus) {
        this.custodyStatus = custodyStatus;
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

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and the status is not, so a null String
        // prints inside the quotes, for example custodyNo='null', while a null status prints as
        // custodyStatus=null.
        return "ReqCustody{" +
                "custodyNo='" + custodyNo + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", deviceMac='" + deviceMac + '\'' +
                ", deviceSn='" + deviceSn + '\'' +
                ", deviceModel='" + deviceModel + '\'' +
                ", custodyStatus=" + custodyStatus +
                '}';
    }
}
