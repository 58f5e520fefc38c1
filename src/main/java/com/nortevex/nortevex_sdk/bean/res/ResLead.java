/*
 * Pairs a type string with a boolean isLost flag that starts false, so a new object reports the
 * lead as not lost.
 */
package com.nortevex.nortevex_sdk.bean.res;

import java.io.Serializable;

public class ResLead implements Serializable {
    private String type ;
    private boolean isLost ;

    public boolean getIsLost() {
        return isLost;
    }

    public String getType() {
        return type;
    }

    /**
     * The parameter is named lost, so the assignment reaches the field directly without this.
     */
    public void setIsLost(boolean lost) {
        isLost = lost;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "ResLead{" +
                "type='" + type + '\'' +
                ", isLost=" + isLost +
                '}';
    }
}
