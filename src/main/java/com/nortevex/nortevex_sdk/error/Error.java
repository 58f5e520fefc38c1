/*
 * Pairs an int code with a message string; errCode starts at 0, which equals none of the ErrCode
 * constants, so an unset code matches no defined code.
 */
package com.nortevex.nortevex_sdk.error;

import java.io.Serializable;

public class Error implements Serializable {
    private int errCode ;
    private String errStr ;

    public int getErrCode() {
        return errCode;
    }

    public String getErrStr() {
        return errStr;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public void setErrStr(String errStr) {
        this.errStr = errStr;
    }
}
