/*
 * Holds one command as a byte array, with an int result, an int count, a log string and a long
 * timestamp, all read and written through plain accessors; it is Serializable.
 */
package com.nortevex.nortevex_sdk.bean.entity;

import java.io.Serializable;

public class CMDRetry implements Serializable {

    private byte[] cmd;
    private int result;
    private int count;
    private String logStr;
    private long timestamp;

    public byte[] getCmd() {
        return cmd;
    }

    public int getCount() {
        return count;
    }

    public String getLogStr() {
        return logStr;
    }

    public int getResult() {
        return result;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Stores the array the caller passes, not a copy, so later writes to that array also change
     * this object's command.
     */
    public void setCmd(byte[] cmd) {
        this.cmd = cmd;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLogStr(String logStr) {
        this.logStr = logStr;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
