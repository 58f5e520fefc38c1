/*
 * Request bean carrying only an int pullState, which stays 0 until setPullState is called, so
 * toString then prints ReqPullData{pullState=0}.
 */
package com.nortevex.nortevex_sdk.bean.req;

import java.io.Serializable;

public class ReqPullData implements Serializable {
    private int pullState ;

    public int getPullState() {
        return pullState;
    }

    public void setPullState(int pullState) {
        this.pullState = pullState;
    }

    @Override
    public String toString() {
        return "ReqPullData{" +
                "pullState=" + pullState +
                '}';
    }
}
