/*
 * Carries two path strings, one for logs and one for ECG data, both null until set; with no
 * toString override, printing it shows only the class name and hash.
 */
package com.nortevex.nortevex_sdk.bean.res;

import java.io.Serializable;

public class ResFinish implements Serializable {
    private String logsPath ;
    private String ecgDataPath ;

    public String getEcgDataPath() {
        return ecgDataPath;
    }

    public String getLogsPath() {
        return logsPath;
    }

    public void setEcgDataPath(String ecgDataPath) {
        this.ecgDataPath = ecgDataPath;
    }

    public void setLogsPath(String logsPath) {
        this.logsPath = logsPath;
    }
}
