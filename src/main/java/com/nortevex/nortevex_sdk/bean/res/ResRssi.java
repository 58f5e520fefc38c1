/*
 * Pairs a type string with an int bleRssi reading; a new object holds bleRssi 0 and type null, and
 * toString reports both on one line.
 */
package com.nortevex.nortevex_sdk.bean.res;

import java.io.Serializable;

public class ResRssi implements Serializable {
    private String type ;
    private int bleRssi ;


    public int getBleRssi() {
        return bleRssi;
    }

    public String getType() {
        return type;
    }

    public void setBleRssi(int bleRssi) {
        this.bleRssi = bleRssi;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "ResRssi{" +
                "type='" + type + '\'' +
                ", bleRssi=" + bleRssi +
                '}';
    }
}
