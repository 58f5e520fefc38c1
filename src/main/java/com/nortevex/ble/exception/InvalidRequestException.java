/*
 * Checked exception that keeps the rejected request and puts its type into the message.
 */
package com.nortevex.ble.exception;

import com.nortevex.ble.core.Request;

public class InvalidRequestException extends Exception {
    public final Request request;

    public InvalidRequestException(Request request) {
        super("Invalid request: " + request.type);
        this.request = request;
    }
}
