/*
 * Persists the state of one custody order through LitePal, one row per custody number. A row holds
 * device identity, patient and project ids, monitoring times, an activation code, reminder
 * settings, and the running record of received frames, written data and pending fill ranges. Every
 * member is a plain field with a getter and a setter, so every rule about how these values change
 * lives in the calling code. Boxed Integer and Long fields can hold null, while primitive fields
 * always hold a number; this matters when a row is read back before those fields are filled.
 */
package com.nortevex.nortevex_sdk.bean.entity;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

public class OrderData extends LitePalSupport {
    /**
     * The field LitePal uses as the row id; it stays 0 on a new object until it is set.
     */
    private long id; // 单ID

    /**
     * Unique and indexed, so there is at most one order row per custody number, and lookups by it
     * use the index.
     */
    @Column(unique = true, index = true)
    private String custodyNo;// 护理单号

    /**
     * Setters for the capitalised fields assign them without "this.", which works only because the
     * parameter names start lower-case; renaming a parameter to the field's exact name would make
     * the assignment hit the parameter instead.
     */
    private String DeviceNo;// 设备SN号

    private String DeviceTypeNo;//设备型号唯一标示

    private String DeviceTypeName;//设备型号名称

    private String DeviceModelNo;//设备型号款号码

    private String DeviceName;//设备名称、硬件型号

    private String custodyOrderId;//订单id

    private String patientId; //病人id

    private String custodyProjectId;//项目id

    private String patientName; //病人姓名

    /**
     * Integer rather than int, so it starts as null, and a caller that unboxes it before it is set
     * throws NullPointerException.
     */
    private Integer AutoEndMonitorTime; // 监护时间自动结束倒计时

    private Integer DeviceMaxMonitorTime; // 设备最大监护时间

    /**
     * Start and end times are strings here, while the activation validity and the remind time are
     * Long, so the two kinds can't be compared without parsing.
     */
    private String startTime;// 监护开始时间

    private String endTime; // 监护结束时间

    private String ActivationCode; // 激活码

    private Long ActivationCodeValidTime;//ActivationCode的有效时间

    /**
     * Primitive, so it reads 0 on a new object, unlike the boxed status field below, which reads
     * null.
     */
    private int custodyStatus;// 监护状态

    private Long remindTime; // 提醒时间

    private Integer status;

    private Integer submitRemindTime;

    /**
     * Boxed, so it starts as null rather than 0, and a caller can tell a never-set value from
     * sequence 0.
     */
    private Integer lastWriteDataSeq;    // 上次写入数据的包序

    /**
     * MV1, MV5 and MII each hold a time, a sequence and the last frame bytes, and each value has
     * its own setter; nothing in this class keeps one group's three values consistent.
     */
    private Long lastMV1FrameDataTime;   // MV1上次收到数据的时间
    private Integer lastMV1FrameSeq;     // MV1上次收到的包序
    private byte[] lastMV1FrameData;     // MV1上次收到的数据
    private Long lastMV5FrameDataTime;   // MV5上次收到数据的时间
    private Integer lastMV5FrameSeq;     // MV5上次收到的包序
    private byte[] lastMV5FrameData;     // MV5上次收到的数据
    private Long lastMIIFrameDataTime;   // MII上次收到数据的时间
    private Integer lastMIIFrameSeq;     // MII上次收到的包序
    private byte[] lastMIIFrameData;     // MII上次收到的数据

    private long lastWriteEcgFileLength;

    /**
     * A primitive long that starts at 0, unlike the boxed per-frame times above, which start as
     * null.
     */
    private long lastWriteDataTime;     // 上次写入数据的时间

    private String deviceHostMac;
    /**
     * Default to 1, 2, 2 and 0 for chSPos; ch2Pos and ch3Pos start equal, and each value changes
     * only through its own setter.
     */
    private int ch1Pos = 1, ch2Pos = 2, ch3Pos = 2, chSPos;

    /**
     * These three start at -1, which no nonnegative sequence or offset can equal, so code can tell
     * a fill range that was never set from one that starts at 0.
     */
    private int maxToFillDeviceEventSeq = -1;   // 需要补发的最大设备包序号
    private long startOffset = -1;       // 本次补发开始的数据偏移
    private long endOffset = -1;         // 本次补发结束的数据偏移
    private boolean isNeedBackDevice;      //是否需要还备

    private boolean isNeedUpdateMaxMonitorTime;

    public String getActivationCode() {
        return ActivationCode;
    }

    public Long getActivationCodeValidTime() {
        return ActivationCodeValidTime;
    }

    public Integer getAutoEndMonitorTime() {
        return AutoEndMonitorTime;
    }

    /**
     * Returns 1 on a new object because of the field initializer.
     */
    public int getCh1Pos() {
        return ch1Pos;
    }

    public int getCh2Pos() {
        return ch2Pos;
    }

    public int getCh3Pos() {
        return ch3Pos;
    }

    public int getChSPos() {
        return chSPos;
    }

    public String getCustodyNo() {
        return custodyNo;
    }

    public String getCustodyOrderId() {
        return custodyOrderId;
    }

    public String getCustodyProjectId() {
        return custodyProjectId;
    }

    public int getCustodyStatus() {
        return custodyStatus;
    }

    public String getDeviceHostMac() {
        return deviceHostMac;
    }

    public Integer getDeviceMaxMonitorTime() {
        return DeviceMaxMonitorTime;
    }

    public String getDeviceModelNo() {
        return DeviceModelNo;
    }

    public String getDeviceName() {
        return DeviceName;
    }

    public String getDeviceNo() {
        return DeviceNo;
    }

    public String getDeviceTypeName() {
        return DeviceTypeName;
    }

    public String getDeviceTypeNo() {
        return DeviceTypeNo;
    }

    /**
     * Returns -1 until setEndOffset is called.
     */
    public long getEndOffset() {
        return endOffset;
    }

    public String getEndTime() {
        return endTime;
    }

    public long getId() {
        return id;
    }

    public boolean getIsNeedBackDevice() {
        return isNeedBackDevice;
    }

    public boolean getIsNeedUpdateMaxMonitorTime() {
        return isNeedUpdateMaxMonitorTime;
    }

    public byte[] getLastMIIFrameData() {
        return lastMIIFrameData;
    }

    public Long getLastMIIFrameDataTime() {
        return lastMIIFrameDataTime;
    }

    public Integer getLastMIIFrameSeq() {
        return lastMIIFrameSeq;
    }

    public byte[] getLastMV1FrameData() {
        return lastMV1FrameData;
    }

    public Long getLastMV1FrameDataTime() {
        return lastMV1FrameDataTime;
    }

    public Integer getLastMV1FrameSeq() {
        return lastMV1FrameSeq;
    }

    public byte[] getLastMV5FrameData() {
        return lastMV5FrameData;
    }

    public Long getLastMV5FrameDataTime() {
        return lastMV5FrameDataTime;
    }

    public Integer getLastMV5FrameSeq() {
        return lastMV5FrameSeq;
    }

    public Integer getLastWriteDataSeq() {
        return lastWriteDataSeq;
    }

    public long getLastWriteDataTime() {
        return lastWriteDataTime;
    }

    public long getLastWriteEcgFileLength() {
        return lastWriteEcgFileLength;
    }

    public int getMaxToFillDeviceEventSeq() {
        return maxToFillDeviceEventSeq;
    }

    public String getPatientId() {
        return patientId;
    }

    public String getPatientName() {
        return patientName;
    }

    public Long getRemindTime() {
        return remindTime;
    }

    /**
     * Returns -1 until setStartOffset is called; together with getEndOffset it gives the bounds of
     * the current fill.
     */
    public long getStartOffset() {
        return startOffset;
    }

    public String getStartTime() {
        return startTime;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getSubmitRemindTime() {
        return submitRemindTime;
    }

    public void setActivationCode(String activationCode) {
        ActivationCode = activationCode;
    }

    public void setActivationCodeValidTime(Long activationCodeValidTime) {
        ActivationCodeValidTime = activationCodeValidTime;
    }

    public void setAutoEndMonitorTime(Integer autoEndMonitorTime) {
        AutoEndMonitorTime = autoEndMonitorTime;
    }

    public void setCh1Pos(int ch1Pos) {
        this.ch1Pos = ch1Pos;
    }

    public void setCh2Pos(int ch2Pos) {
        this.ch2Pos = ch2Pos;
    }

    public void setCh3Pos(int ch3Pos) {
        this.ch3Pos = ch3Pos;
    }

    public void setChSPos(int chSPos) {
        this.chSPos = chSPos;
    }

    public void setCustodyNo(String custodyNo) {
        this.custodyNo = custodyNo;
    }

    public void setCustodyOrderId(String custodyOrderId) {
        this.custodyOrderId = custodyOrderId;
    }

    public void setCustodyProjectId(String custodyProjectId) {
        this.custodyProjectId = custodyProjectId;
    }

    public void setCustodyStatus(int custodyStatus) {
        this.custodyStatus = custodyStatus;
    }

    public void setDeviceHostMac(String deviceHostMac) {
        this.deviceHostMac = deviceHostMac;
    }

    public void setDeviceMaxMonitorTime(Integer deviceMaxMonitorTime) {
        DeviceMaxMonitorTime = deviceMaxMonitorTime;
    }

    public void setDeviceModelNo(String deviceModelNo) {
        DeviceModelNo = deviceModelNo;
    }

    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }

    public void setDeviceNo(String deviceNo) {
        DeviceNo = deviceNo;
    }

    public void setDeviceTypeName(String deviceTypeName) {
        DeviceTypeName = deviceTypeName;
    }

    public void setDeviceTypeNo(String deviceTypeNo) {
        DeviceTypeNo = deviceTypeNo;
    }

    /**
     * Not checked against startOffset, so an end below the start is stored as given.
     */
    public void setEndOffset(long endOffset) {
        this.endOffset = endOffset;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsNeedBackDevice(boolean isNeedBackDevice) {

        this.isNeedBackDevice = isNeedBackDevice;
    }

    public void setIsNeedUpdateMaxMonitorTime(boolean isNeedUpdateMaxMonitorTime) {
        this.isNeedUpdateMaxMonitorTime = isNeedUpdateMaxMonitorTime;
    }

    /**
     * Keeps the caller's array, so later writes to that array also change the stored frame; the
     * MV1 and MV5 data setters behave the same way.
     */
    public void setLastMIIFrameData(byte[] lastMIIFrameData) {
        this.lastMIIFrameData = lastMIIFrameData;
    }

    public void setLastMIIFrameDataTime(Long lastMIIFrameDataTime) {
        this.lastMIIFrameDataTime = lastMIIFrameDataTime;
    }

    public void setLastMIIFrameSeq(Integer lastMIIFrameSeq) {
        this.lastMIIFrameSeq = lastMIIFrameSeq;
    }

    public void setLastMV1FrameData(byte[] lastMV1FrameData) {
        this.lastMV1FrameData = lastMV1FrameData;
    }

    public void setLastMV1FrameDataTime(Long lastMV1FrameDataTime) {
        this.lastMV1FrameDataTime = lastMV1FrameDataTime;
    }

    public void setLastMV1FrameSeq(Integer lastMV1FrameSeq) {
        this.lastMV1FrameSeq = lastMV1FrameSeq;
    }

    public void setLastMV5FrameData(byte[] lastMV5FrameData) {
        this.lastMV5FrameData = lastMV5FrameData;
    }

    public void setLastMV5FrameDataTime(Long lastMV5FrameDataTime) {
        this.lastMV5FrameDataTime = lastMV5FrameDataTime;
    }

    public void setLastMV5FrameSeq(Integer lastMV5FrameSeq) {
        this.lastMV5FrameSeq = lastMV5FrameSeq;
    }

    /**
     * Accepts null, which returns the field to its initial unset state.
     */
    public void setLastWriteDataSeq(Integer lastWriteDataSeq) {
        this.lastWriteDataSeq = lastWriteDataSeq;
    }

    public void setLastWriteDataTime(long lastWriteDataTime) {
        this.lastWriteDataTime = lastWriteDataTime;
    }

    public void setLastWriteEcgFileLength(long lastWriteEcgFileLength) {
        this.lastWriteEcgFileLength = lastWriteEcgFileLength;
    }

    /**
     * Accepts any int, including -1, which returns the field to its initial value.
     */
    public void setMaxToFillDeviceEventSeq(int maxToFillDeviceEventSeq) {
        this.maxToFillDeviceEventSeq = maxToFillDeviceEventSeq;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public void setRemindTime(Long remindTime) {
        this.remindTime = remindTime;
    }

    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setSubmitRemindTime(Integer submitRemindTime) {
        this.submitRemindTime = submitRemindTime;
    }
}
