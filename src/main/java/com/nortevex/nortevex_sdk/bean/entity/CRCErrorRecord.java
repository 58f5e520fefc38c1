/*
 * Persists one CRC error entry through LitePal: each row has a custody number, a start and an end
 * long, an int status, a fill start time and a count. It has no logic beyond getters and setters.
 */
package com.nortevex.nortevex_sdk.bean.entity;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

/**
 * CRC校验错误点数据库对象
 */
public class CRCErrorRecord extends LitePalSupport {
    private long id;                      // 数据库id
    /**
     * The index speeds up lookups by custody number but is not unique, so one custody number can
     * own many error rows.
     */
    @Column(index = true)
    private String custodyNo;         // 绑定的护理单号
    private long start;
    private long end;
    private int status;                   // CRC错误状态
    private long fillStartTime;
    /**
     * Starts at 0 on a new object and changes only through setCount.
     */
    private int count;

    public int getCount() {
        return count;
    }

    public String getCustodyNo() {
        return custodyNo;
    }

    public long getEnd() {
        return end;
    }

    public long getFillStartTime() {
        return fillStartTime;
    }

    public long getId() {
        return id;
    }

    public long getStart() {
        return start;
    }

    public int getStatus() {
        return status;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setCustodyNo(String custodyNo) {
        this.custodyNo = custodyNo;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setFillStartTime(long fillStartTime) {
        this.fillStartTime = fillStartTime;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
