/*
 * Persists a start and an end position under a custody number through LitePal, with an int status,
 * and works out the span between the two positions when asked.
 */
package com.nortevex.nortevex_sdk.bean.entity;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

public class DBEcgOffset extends LitePalSupport {
    private long id;                      // 数据库id
    @Column(index = true)
    private String custodyNo;         // 绑定到护理单号
    private long start;                  // 数据存储开始点
    private long end;                    // 数据存储的结束点
    private int status;

    public String getCustodyNo() {
        return custodyNo;
    }

    public long getEnd() {
        return end;
    }

    public long getId() {
        return id;
    }

    /**
     * Worked out on each call rather than kept in a field: end minus start, narrowed to int. For
     * example, start 1000 and end 1512 give 512, and an end below the start gives a negative
     * value.
     */
    public int getLength() {
        return (int) (end - start);
    }

    public long getStart() {
        return start;
    }

    public int getStatus() {
        return status;
    }

    public void setCustodyNo(String custodyNo) {
        this.custodyNo = custodyNo;
    }

    public void setEnd(long end) {
        this.end = end;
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
