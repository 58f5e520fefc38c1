/*
 * Checked exception keeping the failed request and its int status. The message reads "Request
 * <type> failed with status <status>".
 */
package com.nortevex.ble.exception;

import com.nortevex.ble.core.Request;

public class RequestFailedException extends Exception {
    public final Request request;
    public final int status;

    public RequestFailedException(Request request, int status) {
        super("Request " + request.type + " failed with status " + status);
        this.request = request;
        this.status = status;
    }
}
