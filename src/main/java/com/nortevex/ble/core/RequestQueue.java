/*
 * Groups operations into one request of type QUEUE. Each added operation is cast to Request and
 * given this queue's handler. done is overridden only so chained calls keep returning the queue.
 */
package com.nortevex.ble.core;

import com.nortevex.ble.callback.SuccessCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Operations run in order, ahead of other requests; done is called after the last.
 */
public class RequestQueue extends SimpleRequest {
    final List<Request> requests = new ArrayList<>();

    RequestQueue() {
        super(Type.QUEUE);
    }

    public RequestQueue add(Operation operation) {
        // The cast throws ClassCastException for an Operation that is not also a Request.
        Request request = (Request) operation;
        request.requestHandler = requestHandler;
        requests.add(request);
        return this;
    }

    @Override
    public RequestQueue done(SuccessCallback callback) {
        super.done(callback);
        return this;
    }
}
