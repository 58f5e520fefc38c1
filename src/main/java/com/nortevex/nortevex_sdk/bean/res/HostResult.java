/*
 * Result bean holding a device number, a MAC, guide image and video strings, and a MonitorHour
 * count. Every field is an object type, including the Integer hours, so any of them can be null.
 */
package com.nortevex.nortevex_sdk.bean.res;

import java.io.Serializable;

public class HostResult implements Serializable {
    private String DeviceNo ;
    private String GuideImage ;
    private String GuideVideo ;
    private String Mac ;
    private Integer MonitorHour ;

    public String getDeviceNo() {
        return DeviceNo;
    }

    public String getGuideImage() {
        return GuideImage;
    }

    public String getGuideVideo() {
        return GuideVideo;
    }

    public String getMac() {
        return Mac;
    }

    public Integer getMonitorHour() {
        return MonitorHour;
    }

    /**
     * The fields begin with a capital letter and the parameters do not, so the plain assignment
     * reaches the field without needing this.
     */
    public void setDeviceNo(String deviceNo) {
        DeviceNo = deviceNo;
    }

    public void setGuideImage(String guideImage) {
        GuideImage = guideImage;
    }

    public void setGuideVideo(String guideVideo) {
        GuideVideo = guideVideo;
    }

    public void setMac(String mac) {
        Mac = mac;
    }

    public void setMonitorHour(Integer monitorHour) {
        MonitorHour = monitorHour;
    }
}
