/*
 * Persists one notification through LitePal under a custody number, with order, notice, status and
 * user fields, all read and written through plain accessors. The create time is held both as a
 * long and as a string, and nothing here keeps the two in step.
 */
package com.nortevex.nortevex_sdk.bean.entity;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

public class LocalNotificationMsg extends LitePalSupport {

    private long id;// 数据库ID
    /**
     * Applies to custodyNo below despite the blank line: the table allows only one row per custody
     * number, and the database's unique constraint rejects a second row with the same number.
     */
    @Column(unique = true, index = true)

    private String custodyNo;//护理单号
    private String orderNo;
    private int noticeType;
    private int noticeValue;
    private String noticeTitle;
    private String noticeContent;
    private long noticeCreateTime;
    private String noticeCreateTimeStr;
    private int noticeId;
    private int messageStatus;
    private int isDelete;
    private int orderStatus;
    private String orderId;
    private String userId;

    public String getCustodyNo() {
        return custodyNo;
    }

    /**
     * Returns the primitive id boxed as a Long, so the result is never null; a new object returns
     * 0 until its id is set.
     */
    public Long getId() {
        return id;
    }

    public int getIsDelete() {
        return isDelete;
    }

    public int getMessageStatus() {
        return messageStatus;
    }

    public String getNoticeContent() {
        return noticeContent;
    }

    public long getNoticeCreateTime() {
        return noticeCreateTime;
    }

    public String getNoticeCreateTimeStr() {
        return noticeCreateTimeStr;
    }

    public int getNoticeId() {
        return noticeId;
    }

    public String getNoticeTitle() {
        return noticeTitle;
    }

    public int getNoticeType() {
        return noticeType;
    }

    public int getNoticeValue() {
        return noticeValue;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public String getUserId() {
        return userId;
    }

    public void setCustodyNo(String custodyNo) {
        this.custodyNo = custodyNo;
    }

    /**
     * Unboxes its argument, so passing null throws NullPointerException; a call with a primitive
     * long goes to the setId(long) overload below.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public void setIsDelete(int isDelete) {
        this.isDelete = isDelete;
    }

    public void setMessageStatus(int messageStatus) {
        this.messageStatus = messageStatus;
    }

    public void setNoticeContent(String noticeContent) {
        this.noticeContent = noticeContent;
    }

    public void setNoticeCreateTime(long noticeCreateTime) {
        this.noticeCreateTime = noticeCreateTime;
    }

    public void setNoticeCreateTimeStr(String noticeCreateTimeStr) {
        this.noticeCreateTimeStr = noticeCreateTimeStr;
    }

    public void setNoticeId(int noticeId) {
        this.noticeId = noticeId;
    }

    public void setNoticeTitle(String noticeTitle) {
        this.noticeTitle = noticeTitle;
    }

    public void setNoticeType(int noticeType) {
        this.noticeType = noticeType;
    }

    public void setNoticeValue(int noticeValue) {
        this.noticeValue = noticeValue;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Same effect as setId(Long) for a non-null value, without unboxing.
     */
    public void setId(long id) {
        this.id = id;
    }
}
