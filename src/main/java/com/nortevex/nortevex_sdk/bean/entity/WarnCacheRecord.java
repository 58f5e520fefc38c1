/*
 * Stores one warning as a LitePal row: each field becomes a column, and custodyNo carries a unique
 * index, so the table holds at most one warning per custodyNo. Unlike UserEventRecord, every field
 * except the two Strings is primitive, so unset numbers read as 0 rather than null.
 */
package com.nortevex.nortevex_sdk.bean.entity;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

public class WarnCacheRecord extends LitePalSupport {
    private long id ;
    @Column(unique = true,index = true)
    private String custodyNo ;
    private int warnType ;
    /**
     * warnTime is a primitive long kept beside its String form; the two are set separately and
     * nothing here keeps them aligned.
     */
    private long warnTime ;
    private String warnTimeStr ;
    private int warnHeart ;
    private int processStatus ;


    public String getCustodyNo() {
        return custodyNo;
    }

    public Long getId() {
        return id;
    }

    public int getProcessStatus() {
        return processStatus;
    }

    public int getWarnHeart() {
        return warnHeart;
    }

    public long getWarnTime() {
        return warnTime;
    }

    public String getWarnTimeStr() {
        return warnTimeStr;
    }

    public int getWarnType() {
        return warnType;
    }

    public void setCustodyNo(String custodyNo) {
        this.custodyNo = custodyNo;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setProcessStatus(int processStatus) {
        this.processStatus = processStatus;
    }

    public void setWarnHeart(int warnHeart) {
        this.warnHeart = warnHeart;
    }

    public void setWarnTime(long warnTime) {
        this.warnTime = warnTime;
    }

    public void setWarnTimeStr(String warnTimeStr) {
        this.warnTimeStr = warnTimeStr;
    }

    public void setWarnType(int warnType) {
        this.warnType = warnType;
    }
}
