/*
 * Pairs an int array of points with a lost flag; the constructor sets both and the setters replace
 * them.
 */
package com.nortevex.nortevex_sdk.bean.entity;

import java.io.Serializable;

public class ECGMIIData implements Serializable {
    private int[] miiPoints;
    private boolean isLost;

    public ECGMIIData(int[] miiPoints, boolean isLost) {
        // Keeps the caller's array by reference, so the caller's later writes show here.
        this.miiPoints = miiPoints;
        this.isLost = isLost;
    }

    public int[] getMiiPoints() {
        return miiPoints;
    }


    public boolean isLost() {
        return isLost;
    }

    public void setLost(boolean lost) {
        isLost = lost;
    }

    public void setMiiPoints(int[] miiPoints) {
        this.miiPoints = miiPoints;
    }

}
