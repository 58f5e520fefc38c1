/*
 * A request that stores a fixed delay, exposed by getDelay, and inherits SimpleRequest's blocking
 * await. Each override only calls the superclass and returns this typed as SleepRequest, so
 * chained calls such as before(...).done(...) keep that type.
 */
package com.nortevex.ble.core;

import android.os.Handler;

import com.nortevex.ble.callback.BeforeCallback;
import com.nortevex.ble.callback.FailCallback;
import com.nortevex.ble.callback.InvalidRequestCallback;
import com.nortevex.ble.callback.SuccessCallback;

@SuppressWarnings("unused")
public final class SleepRequest extends SimpleRequest implements Operation {
    /**
     * Set once in the constructor and never changed; this class only stores and returns it.
     */
    private final long delay;

    public SleepRequest(final Request.Type type, final long delay) {
        super(type);
        this.delay = delay;
    }

    public long getDelay() {
        return delay;
    }

    @Override
    public SleepRequest before(final BeforeCallback callback) {
        super.before(callback);
        return this;
    }

    @Override
    public SleepRequest done(final SuccessCallback callback) {
        super.done(callback);
        return this;
    }

    @Override
    public SleepRequest fail(final FailCallback callback) {
        super.fail(callback);
        return this;
    }

    @Override
    public SleepRequest invalid(final InvalidRequestCallback callback) {
        super.invalid(callback);
        return this;
    }

    @Override
    public SleepRequest setHandler(final Handler handler) {
        super.setHandler(handler);
        return this;
    }

    @Override
    public SleepRequest setRequestHandler(final RequestHandler requestHandler) {
        super.setRequestHandler(requestHandler);
        return this;
    }
}
