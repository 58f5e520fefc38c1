/*
 * Adds a blocking await to Request. await enqueues the request with an internal RequestCallback,
 * holds the calling thread on syncLock until the request settles, then turns any non-success
 * status into an exception. The caller's callbacks are saved before the call and put back
 * afterwards, so the same request keeps its original handlers.
 */
package com.nortevex.ble.core;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.nortevex.ble.callback.BeforeCallback;
import com.nortevex.ble.callback.FailCallback;
import com.nortevex.ble.callback.InvalidRequestCallback;
import com.nortevex.ble.callback.SuccessCallback;
import com.nortevex.ble.exception.BluetoothDisabledException;
import com.nortevex.ble.exception.DeviceDisconnectedException;
import com.nortevex.ble.exception.InvalidRequestException;
import com.nortevex.ble.exception.RequestFailedException;

import lombok.SneakyThrows;

@SuppressWarnings("unused")
public class SimpleRequest extends Request {

    public SimpleRequest(final Request.Type type) {
        super(type);
    }

    public SimpleRequest(final Request.Type type, final BluetoothGattCharacteristic characteristic) {
        super(type, characteristic);
    }

    public SimpleRequest(final Request.Type type, final BluetoothGattDescriptor descriptor) {
        super(type, descriptor);
    }

    @SneakyThrows
    public final void await() {
        // await blocks, so the thread is checked before anything is enqueued.
        assertNotMainThread();

        // Saves the caller's callbacks before done, fail and invalid register the internal
        // RequestCallback. The finally block restores them whether await returns or throws.
        final BeforeCallback beforeCallback = this.beforeCallback;
        final SuccessCallback successCallback = this.successCallback;
        final FailCallback failCallback = this.failCallback;
        final InvalidRequestCallback invalidRequestCallback = this.invalidRequestCallback;
        try {
            syncLock.close();

            final RequestCallback callback = new RequestCallback();
            // The caller's beforeCallback is cleared for this call and restored in finally.
            this.beforeCallback = null;
            done(callback).fail(callback).invalid(callback).enqueue();

            syncLock.block();

            // Maps failure statuses to exceptions in this order: device disconnected, -100 to
            // BluetoothDisabledException, invalid request, and any other code to
            // RequestFailedException with the status.
            if (!callback.isSuccess()) {
                if (callback.status == STATUS_DEVICE_DISCONNECTED) {
                    throw new DeviceDisconnectedException();
                }
                if (callback.status == -100) {
                    throw new BluetoothDisabledException();
                }
                if (callback.status == STATUS_INVALID_REQUEST) {
                    throw new InvalidRequestException(this);
                }
                throw new RequestFailedException(this, callback.status);
            }
        } finally {
            this.beforeCallback = beforeCallback;
            this.successCallback = successCallback;
            this.failCallback = failCallback;
            this.invalidRequestCallback = invalidRequestCallback;
        }
    }
}
