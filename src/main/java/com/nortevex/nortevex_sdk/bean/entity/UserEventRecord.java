/*
 * Holds one user event as a LitePal row: because the class extends LitePalSupport, each private
 * field maps to a column, and the inherited save and delete calls write or remove that row. Each
 * event carries start, end and creation times, each kept twice as a Long and as a String, along
 * with event kinds, ordering numbers, heart-rate figures and an upload status. The unique index on
 * custodyNo limits the table to one row per custodyNo.
 */
package com.nortevex.nortevex_sdk.bean.entity;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

public class UserEventRecord extends LitePalSupport {
    /**
     * LitePal uses a field named id as the table's primary key column; on a new object it is 0
     * until a value is assigned.
     */
    private long id ;
    /**
     * unique plus index makes custodyNo a unique indexed column, so a second save with a custodyNo
     * that is already stored fails instead of adding a row.
     */
    @Column(unique = true,index = true)
    private String custodyNo ;
    /**
     * The Long and String forms of each time are separate fields that nothing in this class ties
     * together, so every change has to set both to keep them matching.
     */
    private Long startTimeMillions ;
    private String startTimeStr ;
    private Long endTimeMillions ;
    private String endTimeStr ;
    private int eventType ;
    private String userEventType ;
    private int sequence ;
    private int userEventIndex ;
    /**
     * The heart-rate fields are Integer, so null can stand for a missing value; the int fields
     * around them cannot be null and read as 0 until set.
     */
    private Integer avgHeartRate ;
    private Integer maxHeartRate ;
    private Integer minHeartRate ;
    private int uploadStatus ;
    private Long createTimeMillions ;
    private String createTimeStr ;

    public Integer getAvgHeartRate() {
        return avgHeartRate;
    }

    public Long getCreateTimeMillions() {
        return createTimeMillions;
    }

    public String getCreateTimeStr() {
        return createTimeStr;
    }

    public String getCustodyNo() {
        return custodyNo;
    }

    public Long getEndTimeMillions() {
        return endTimeMillions;
    }

    public String getEndTimeStr() {
        return endTimeStr;
    }

    public int getEventType() {
        return eventType;
    }

    /**
     * Returns the primitive id boxed as a Long, so the result is never null even though setId
     * takes a plain long.
     */
    public Long getId() {
        return id;
    }

    public Integer getMaxHeartRate() {
        return maxHeartRate;
    }

    public Integer getMinHeartRate() {
        return minHeartRate;
    }

    public int getSequence() {
        return sequence;
    }

    public Long getStartTimeMillions() {
        return startTimeMillions;
    }

    public String getStartTimeStr() {
        return startTimeStr;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public int getUserEventIndex() {
        return userEventIndex;
    }

    public String getUserEventType() {
        return userEventType;
    }

    public void setAvgHeartRate(Integer avgHeartRate) {
        this.avgHeartRate = avgHeartRate;
    }

    public void setCreateTimeMillions(Long createTimeMillions) {
        this.createTimeMillions = createTimeMillions;
    }

    public void setCreateTimeStr(String createTimeStr) {
        this.createTimeStr = createTimeStr;
    }

    public void setCustodyNo(String custodyNo) {
        this.custodyNo = custodyNo;
    }

    public void setEndTimeMillions(Long endTimeMillions) {
        this.endTimeMillions = endTimeMillions;
    }

    public void setEndTimeStr(String endTimeStr) {
        this.endTimeStr = endTimeStr;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMaxHeartRate(Integer maxHeartRate) {
        this.maxHeartRate = maxHeartRate;
    }

    public void setMinHeartRate(Integer minHeartRate) {
        this.minHeartRate = minHeartRate;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setStartTimeMillions(Long startTimeMillions) {
        this.startTimeMillions = startTimeMillions;
    }

    public void setStartTimeStr(String startTimeStr) {
        this.startTimeStr = startTimeStr;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public void setUserEventIndex(int userEventIndex) {
        this.userEventIndex = userEventIndex;
    }

    public void setUserEventType(String userEventType) {
        this.userEventType = userEventType;
    }
}
