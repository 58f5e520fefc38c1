/*
 * Immutable holder of an int type and a message, both set once in the constructor and only read
 * afterwards.
 */
package com.nortevex.nortevex_sdk.bean.entity;

/**
 * A lead that has fallen off: its lead number (1 to 3) and the message shown for it.
 */
public class FallOffDataBean {
    private final int type;
    private final String message;

    public FallOffDataBean(int type, String message) {
        this.type = type;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
