/*
 * Holds a request's type, target and callbacks, and ensures that only the first of success,
 * failure or invalid is reported. The finished flag turns later outcomes into no-ops, so late
 * timeouts and repeated failure sweeps do nothing. The manager sets requestHandler through its
 * factories and calls the notify methods. RequestCallback and syncLock let a caller block until
 * the outcome arrives.
 */
package com.nortevex.ble.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

import com.nortevex.ble.callback.BeforeCallback;
import com.nortevex.ble.callback.FailCallback;
import com.nortevex.ble.callback.InvalidRequestCallback;
import com.nortevex.ble.callback.SuccessCallback;

/**
 * One GATT operation, run by its BleManager one at a time. Callbacks run on the handler given,
 * or on the thread that completes the request.
 */
public class Request {
    /**
     * Local statuses are negative, unlike the non-negative GATT status codes passed through on
     * failure.
     */
    public static final int STATUS_DEVICE_DISCONNECTED = -1;
    public static final int STATUS_TIMEOUT = -5;
    public static final int STATUS_NOT_SUPPORTED = -2;
    public static final int STATUS_INVALID_REQUEST = -1000000;

    public enum Type {
        CONNECT, DISCONNECT, WRITE, ENABLE_NOTIFICATIONS, READ_RSSI, SET_PREFERRED_PHY, READ_PHY,
        WAIT_FOR_NOTIFICATION, QUEUE, SLEEP
    }

    public final Type type;
    final BluetoothGattCharacteristic characteristic;
    final BluetoothGattDescriptor descriptor;
    RequestHandler requestHandler;
    Handler handler;
    /**
     * Set by the first outcome; BleManager's timeout also checks it before acting.
     */
    boolean finished;

    BeforeCallback beforeCallback;
    SuccessCallback successCallback;
    FailCallback failCallback;
    InvalidRequestCallback invalidRequestCallback;
    /**
     * Created open; every RequestCallback outcome opens it.
     */
    final ConditionVariable syncLock = new ConditionVariable(true);

    Request(final Type type) {
        this(type, null, null);
    }

    Request(final Type type, final BluetoothGattCharacteristic characteristic) {
        this(type, characteristic, null);
    }

    Request(final Type type, final BluetoothGattDescriptor descriptor) {
        this(type, null, descriptor);
    }

    private Request(Type type, BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor) {
        this.type = type;
        this.characteristic = characteristic;
        this.descriptor = descriptor;
    }

    /**
     * Blocking on the main thread would stall BleManager, whose handler completes requests on that
     * same thread.
     */
    static void assertNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot execute synchronous operation from the UI thread.");
        }
    }

    public Request before(final BeforeCallback callback) {
        this.beforeCallback = callback;
        return this;
    }

    public Request done(final SuccessCallback callback) {
        this.successCallback = callback;
        return this;
    }

    public Request fail(final FailCallback callback) {
        this.failCallback = callback;
        return this;
    }

    public Request invalid(final InvalidRequestCallback callback) {
        this.invalidRequestCallback = callback;
        return this;
    }

    public Request setHandler(final Handler handler) {
        this.handler = handler;
        return this;
    }

    public Request setRequestHandler(final RequestHandler requestHandler) {
        this.requestHandler = requestHandler;
        return this;
    }

    /** Hands the request to its manager; without one it is invalid. */
    public void enqueue() {
        // Without a manager, the invalid callback fires and nothing is queued.
        if (requestHandler == null) {
            notifyInvalid();
            return;
        }
        requestHandler.enqueue(this);
    }

    private void post(Runnable runnable) {
        // Without a handler the callback runs on the completing thread, which for BleManager is
        // the main thread.
        if (handler == null) runnable.run();
        else handler.post(runnable);
    }

    void notifyStarted(final BluetoothDevice device) {
        final BeforeCallback callback = beforeCallback;
        if (callback != null) post(() -> callback.onRequestStarted(device));
    }

    void notifySuccess(final BluetoothDevice device) {
        // Only the first outcome counts. The callback is read before posting, so setting a new one
        // later does not change this delivery.
        if (finished) return;
        finished = true;
        final SuccessCallback callback = successCallback;
        if (callback != null) post(() -> callback.onRequestCompleted(device));
    }

    void notifyFail(final BluetoothDevice device, final int status) {
        if (finished) return;
        finished = true;
        final FailCallback callback = failCallback;
        if (callback != null) post(() -> callback.onRequestFailed(device, status));
    }

    void notifyInvalid() {
        if (finished) return;
        finished = true;
        final InvalidRequestCallback callback = invalidRequestCallback;
        if (callback != null) post(callback::onInvalidRequest);
    }

    /**
     * Opens syncLock when the request ends, keeping the outcome for await().
     */
    final class RequestCallback implements SuccessCallback, FailCallback, InvalidRequestCallback {
        /**
         * Stays 0 on success, so isSuccess(), not status, tells the outcomes apart.
         */
        int status = 0;
        private boolean success;

        @Override
        public void onRequestCompleted(BluetoothDevice device) {
            success = true;
            syncLock.open();
        }

        @Override
        public void onRequestFailed(BluetoothDevice device, int status) {
            this.status = status;
            syncLock.open();
        }

        @Override
        public void onInvalidRequest() {
            this.status = STATUS_INVALID_REQUEST;
            syncLock.open();
        }

        boolean isSuccess() {
            return success;
        }
    }
}
