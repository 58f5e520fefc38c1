/*
 * Pairs a type string with an int heart rate; an unset rate reads as 0, so toString prints
 * ResHeartRate{type='null', heartRate=0} and cannot tell that apart from a real 0.
 */
package com.nortevex.nortevex_sdk.bean.res;

import java.io.Serializable;

public class ResHeartRate implements Serializable {
    private String type ;
    private int heartRate ;

    public int getHeartRate() {
        return heartRate;
    }

    public String getType() {
        return type;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "ResHeartRate{" +
                "type='" + type + '\'' +
                ", heartRate=" + heartRate +
                '}';
    }
}
