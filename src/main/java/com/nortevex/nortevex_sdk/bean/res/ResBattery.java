/*
 * Pairs a type string with an int battery reading; battery is primitive, so a new object prints as
 * ResBattery{type='null', battery=0}.
 */
package com.nortevex.nortevex_sdk.bean.res;

import java.io.Serializable;

public class ResBattery implements Serializable {

    private String type ;
    private int battery ;

    public int getBattery() {
        return battery;
    }

    public String getType() {
        return type;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "ResBattery{" +
                "type='" + type + '\'' +
                ", battery=" + battery +
                '}';
    }
}
