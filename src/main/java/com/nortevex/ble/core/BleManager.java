/*
 * Drives one BLE connection as a single queue of requests. next() starts the head request when
 * none is outstanding, and execute() issues its GATT call. The matching GATT callback is posted to
 * the main-thread handler and calls finish(), which starts the next request. Connecting chains
 * through connectGatt, service discovery, the subclass's required-service check and the requests
 * its initialize() enqueues, ending at a marker that makes the device ready and completes the
 * ConnectRequest. A disconnection or close() fails the outstanding, awaited and queued requests,
 * and events from a GATT client that is no longer current are ignored.
 */
package com.nortevex.ble.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nortevex.ble.data.Data;
import com.nortevex.ble.observer.ConnectionObserver;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One BLE device over android.bluetooth: connects, discovers the services, runs the
 * initialization the subclass builds and then the requests it is given, one GATT operation at a
 * time on the main thread. Connection events go to the ConnectionObserver.
 */
public abstract class BleManager implements RequestHandler {
    /**
     * The standard Client Characteristic Configuration descriptor; writing the enable value to it
     * makes the peripheral send notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * These are the reasons given to ConnectionObserver: 0 after a disconnect this side asked for,
     * 3 after any other loss, and 4 when discovery or the required-service check fails.
     */
    public static final int REASON_SUCCESS = 0;
    public static final int REASON_LINK_LOSS = 3;
    public static final int REASON_NOT_SUPPORTED = 4;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Requests waiting to start. Initialization requests, queue contents and triggers are inserted
     * at the front so they run before anything already waiting.
     */
    private final LinkedList<Request> queue = new LinkedList<>();
    /**
     * Holds one listener per characteristic; a later setNotificationCallback for the same
     * characteristic replaces the earlier one.
     */
    private final Map<BluetoothGattCharacteristic, ValueChangedCallback> valueChangedCallbacks = new HashMap<>();
    private ConnectionObserver connectionObserver;
    private BluetoothDevice bluetoothDevice;
    private BluetoothGatt bluetoothGatt;
    /**
     * Non-null from the start of a connection until the device is ready or the connection is
     * aborted. While it is set and the device is not ready, a disconnection counts as a failed
     * connection.
     */
    private ConnectRequest connectRequest;
    /**
     * The request whose GATT result is awaited; next() starts nothing while it is set. CONNECT and
     * WAIT_FOR_NOTIFICATION clear it at once so other requests can run in the meantime.
     */
    private Request currentRequest;
    /**
     * The wait request that the next matching notification completes; it is kept outside
     * currentRequest.
     */
    private WaitForValueChangedRequest awaitingRequest;
    /**
     * Non-null only while the subclass's initialize() runs, so that enqueue() can collect those
     * requests.
     */
    private List<Request> initRequests;
    private boolean connected;
    private boolean ready;
    /**
     * Set before every disconnect this side starts, so that onLinkClosed reports REASON_SUCCESS
     * rather than REASON_LINK_LOSS.
     */
    private boolean userDisconnected;

    public BleManager(Context context) {
        this.context = context;
    }

    protected abstract BleManagerGattCallback getGattCallback();

    /**
     * The device-specific part: which services are needed and how the device is initialized.
     */
    protected abstract static class BleManagerGattCallback {
        protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

        protected boolean isOptionalServiceSupported(BluetoothGatt gatt) {
            return false;
        }

        protected void initialize() {
        }

        /** Called on every disconnection or link loss. */
        protected abstract void onDeviceDisconnected();

        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }
    }

    public final void setConnectionObserver(ConnectionObserver observer) {
        this.connectionObserver = observer;
    }

    public void log(int priority, String message) {
        Log.println(priority, "BleManager", message);
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isReady() {
        return ready;
    }

    // ---- request factories ----

    private <T extends Request> T own(T request) {
        request.requestHandler = this;
        return request;
    }

    public ConnectRequest connect(BluetoothDevice device) {
        return own(new ConnectRequest(device));
    }

    public DisconnectRequest disconnect() {
        return own(new DisconnectRequest());
    }

    protected RequestQueue beginAtomicRequestQueue() {
        return own(new RequestQueue());
    }

    protected WriteRequest enableNotifications(BluetoothGattCharacteristic characteristic) {
        return own(new WriteRequest(Request.Type.ENABLE_NOTIFICATIONS, characteristic, null));
    }

    protected WriteRequest writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        return own(new WriteRequest(Request.Type.WRITE, characteristic, data));
    }

    protected PhyRequest setPreferredPhy(int txPhy, int rxPhy, int phyOptions) {
        return own(new PhyRequest(Request.Type.SET_PREFERRED_PHY, txPhy, rxPhy, phyOptions));
    }

    protected PhyRequest readPhy() {
        return own(new PhyRequest(Request.Type.READ_PHY, 0, 0, 0));
    }

    protected ReadRssiRequest readRssi() {
        return own(new ReadRssiRequest());
    }

    protected WaitForValueChangedRequest waitForNotification(BluetoothGattCharacteristic characteristic) {
        return own(new WaitForValueChangedRequest(characteristic));
    }

    protected ValueChangedCallback setNotificationCallback(BluetoothGattCharacteristic characteristic) {
        ValueChangedCallback callback = new ValueChangedCallback();
        // With a null characteristic the callback is returned but never registered, so it receives
        // nothing.
        if (characteristic != null) valueChangedCallbacks.put(characteristic, callback);
        return callback;
    }

    /** Ends the link at once and drops the GATT client and all pending requests. */
    public void close() {
        // Runs on the main thread like every other state change. Because bluetoothGatt is nulled
        // here, the later disconnection event is ignored as stale. That is why onLinkClosed and
        // failPending are called directly.
        handler.post(() -> {
            if (bluetoothGatt != null) {
                if (connected) {
                    userDisconnected = true;
                    bluetoothGatt.disconnect();
                }
                bluetoothGatt.close();
                bluetoothGatt = null;
            }
            if (connected) onLinkClosed();
            failPending(Request.STATUS_DEVICE_DISCONNECTED);
        });
    }

    // ---- the queue ----

    @Override
    public void enqueue(Request request) {
        // what initialize() enqueues runs before the device is ready
        if (initRequests != null && Looper.myLooper() == handler.getLooper()) {
            initRequests.add(request);
            return;
        }
        handler.post(() -> {
            queue.add(request);
            next();
        });
    }

    private void next() {
        // Only one GATT operation may be in flight, so a request starts only when none is current.
        if (currentRequest != null || queue.isEmpty()) return;
        Request request = queue.poll();
        currentRequest = request;
        BluetoothDevice device = bluetoothDevice;
        if (request instanceof TimeoutableRequest && ((TimeoutableRequest) request).timeout > 0) {
            // The timer is armed before the request starts, and it does nothing if the request has
            // already finished when it fires. A timed-out connection is aborted as a whole rather
            // than just finished.
            handler.postDelayed(() -> {
                if (!request.finished) {
                    if (request == connectRequest) abortConnection(Request.STATUS_TIMEOUT);
                    else finish(request, Request.STATUS_TIMEOUT);
                }
            }, ((TimeoutableRequest) request).timeout);
        }
        request.notifyStarted(device);
        if (!execute(request)) {
            // A request that could not be started fails with STATUS_DEVICE_DISCONNECTED when there
            // is no GATT client, and with STATUS_NOT_SUPPORTED otherwise.
            finish(request, bluetoothGatt == null ? Request.STATUS_DEVICE_DISCONNECTED : Request.STATUS_NOT_SUPPORTED);
        }
    }

    /** Ends the request; 0 means success. Then the next one runs. */
    private void finish(Request request, int status) {
        // Callbacks fire once per request, because Request ignores repeated outcomes. Every slot
        // that held the request is cleared before next(), so the queue keeps moving even for
        // requests that were not current, such as waits.
        if (status == 0) request.notifySuccess(bluetoothDevice);
        else request.notifyFail(bluetoothDevice, status);
        if (request == awaitingRequest) awaitingRequest = null;
        if (request == connectRequest) connectRequest = null;
        if (request == currentRequest) currentRequest = null;
        next();
    }

    /** @return false when the operation could not be started */
    private boolean execute(Request request) {
        BluetoothGatt gatt = bluetoothGatt;
        switch (request.type) {
            case CONNECT: {
                ConnectRequest connect = (ConnectRequest) request;
                // An already ready device completes the ConnectRequest immediately.
                if (connected && ready) {
                    finish(request, 0);
                    return true;
                }
                connectRequest = connect;
                // The ConnectRequest is kept only in connectRequest. Clearing currentRequest lets
                // the initialization requests run, and onDeviceReady or abortConnection completes
                // it.
                currentRequest = null;
                bluetoothDevice = connect.device;
                userDisconnected = false;
                connectionObserver.onDeviceConnecting(bluetoothDevice);
                bluetoothGatt = bluetoothDevice.connectGatt(context, connect.autoConnect, gattCallback,
                        BluetoothDevice.TRANSPORT_LE);
                return true;
            }
            case DISCONNECT:
                // With nothing connected the request succeeds at once. Otherwise it stays current
                // until the disconnection event completes it.
                if (gatt == null || !connected) {
                    finish(request, 0);
                    return true;
                }
                userDisconnected = true;
                connectionObserver.onDeviceDisconnecting(bluetoothDevice);
                gatt.disconnect();
                return true;
            case QUEUE: {
                if (!(request instanceof RequestQueue)) {
                    // a marker that ends a queue or the initialization
                    finish(request, 0);
                    return true;
                }
                // The end marker is added first and the inner requests are then placed before it.
                // For a queue [X] and a RequestQueue of A and B, this gives [A, B, end, X]. The
                // marker runs whatever the inner outcomes were, unless a disconnection fails it,
                // and its success completes the RequestQueue.
                Request end = new Request(Request.Type.QUEUE);
                end.successCallback = request::notifySuccess;
                queue.add(0, end);
                queue.addAll(0, ((RequestQueue) request).requests);
                currentRequest = null;
                next();
                return true;
            }
            case WRITE:
                if (gatt == null || request.characteristic == null) return false;
                byte[] data = ((WriteRequest) request).data;
                // From API 33 the call takes the value and returns a status code; earlier versions
                // need the value set on the characteristic and return a boolean.
                // onCharacteristicWrite completes the request.
                if (Build.VERSION.SDK_INT >= 33) {
                    return gatt.writeCharacteristic(request.characteristic, data,
                            request.characteristic.getWriteType()) == BluetoothGatt.GATT_SUCCESS;
                }
                request.characteristic.setValue(data);
                return gatt.writeCharacteristic(request.characteristic);
            case ENABLE_NOTIFICATIONS: {
                if (gatt == null || request.characteristic == null) return false;
                BluetoothGattDescriptor descriptor = request.characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                // Notifications are enabled locally first, then on the peripheral by writing the
                // descriptor; onDescriptorWrite completes the request.
                if (descriptor == null || !gatt.setCharacteristicNotification(request.characteristic, true)) return false;
                if (Build.VERSION.SDK_INT >= 33) {
                    return gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                            == BluetoothGatt.GATT_SUCCESS;
                }
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
            }
            case READ_RSSI:
                return gatt != null && gatt.readRemoteRssi();
            case SET_PREFERRED_PHY: {
                // PHY calls need API 26; below that the request fails as not supported.
                // onPhyUpdate or onPhyRead completes it.
                if (gatt == null || Build.VERSION.SDK_INT < 26) return false;
                PhyRequest phy = (PhyRequest) request;
                gatt.setPreferredPhy(phy.txPhy, phy.rxPhy, phy.phyOptions);
                return true;
            }
            case READ_PHY:
                if (gatt == null || Build.VERSION.SDK_INT < 26) return false;
                gatt.readPhy();
                return true;
            case WAIT_FOR_NOTIFICATION: {
                if (gatt == null) return false;
                WaitForValueChangedRequest wait = (WaitForValueChangedRequest) request;
                // The wait is parked in awaitingRequest and currentRequest is cleared. This lets
                // its trigger, pushed to the front, run while the notification is awaited.
                awaitingRequest = wait;
                currentRequest = null;
                if (wait.trigger != null) {
                    queue.add(0, wait.trigger);
                    next();
                }
                return true;
            }
            case SLEEP:
                // The sleep stays current until the delay ends, which holds back the rest of the
                // queue.
                handler.postDelayed(() -> finish(request, 0), ((SleepRequest) request).getDelay());
                return true;
            default:
                return false;
        }
    }

    /**
     * Fails the current request, then the awaited one, then everything queued, in that order.
     * Requests that have already finished stay silent, because Request ignores a second outcome.
     */
    private void failPending(int status) {
        Request current = currentRequest;
        currentRequest = null;
        if (current != null) current.notifyFail(bluetoothDevice, status);
        if (awaitingRequest != null) awaitingRequest.notifyFail(bluetoothDevice, status);
        awaitingRequest = null;
        while (!queue.isEmpty()) {
            queue.poll().notifyFail(bluetoothDevice, status);
        }
    }

    /**
     * Closes the GATT client and reports the failure to the observer and to the ConnectRequest,
     * then resumes the queue. GATT operations behind it find no client and fail as disconnected.
     */
    private void abortConnection(int reason) {
        ConnectRequest request = connectRequest;
        connectRequest = null;
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        connected = false;
        ready = false;
        connectionObserver.onDeviceFailedToConnect(bluetoothDevice, reason);
        if (request != null) request.notifyFail(bluetoothDevice, reason);
        next();
    }

    private void onLinkClosed() {
        // The subclass hears of every disconnection; the observer hears only of one that followed
        // a connection.
        boolean wasConnected = connected;
        connected = false;
        ready = false;
        getGattCallback().onDeviceDisconnected();
        if (wasConnected) {
            connectionObserver.onDeviceDisconnected(bluetoothDevice, userDisconnected ? REASON_SUCCESS : REASON_LINK_LOSS);
        }
    }

    // ---- GATT events, handed to the main thread ----

    private void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Events from a client that close() or abortConnection has already dropped are ignored.
        if (gatt != bluetoothGatt) return;
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            connected = true;
            connectionObserver.onDeviceConnected(bluetoothDevice);
            if (!gatt.discoverServices()) abortConnection(Request.STATUS_NOT_SUPPORTED);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A link that drops before the device is ready fails the connection, with the GATT
            // status as the reason.
            if (connectRequest != null && !ready) {
                abortConnection(status);
                return;
            }
            onLinkClosed();
            bluetoothGatt.close();
            bluetoothGatt = null;
            Request current = currentRequest;
            // A pending DisconnectRequest is completed first; everything else then fails as
            // disconnected.
            if (current != null && current.type == Request.Type.DISCONNECT) {
                currentRequest = null;
                current.notifySuccess(bluetoothDevice);
            }
            failPending(Request.STATUS_DEVICE_DISCONNECTED);
        }
    }

    private void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (gatt != bluetoothGatt) return;
        BleManagerGattCallback callback = getGattCallback();
        // An unsupported device is disconnected and the connection fails with
        // REASON_NOT_SUPPORTED. The disconnection event that follows is ignored, because
        // abortConnection nulls bluetoothGatt.
        if (status != BluetoothGatt.GATT_SUCCESS || !callback.isRequiredServiceSupported(gatt)) {
            log(Log.WARN, "Device is not supported");
            userDisconnected = true;
            gatt.disconnect();
            abortConnection(REASON_NOT_SUPPORTED);
            return;
        }
        callback.isOptionalServiceSupported(gatt);
        // Initialization goes ahead of whatever is already waiting. With [W] queued and
        // initialize() enqueuing E1 and E2, the queue becomes [E1, E2, ready, W].
        initRequests = new LinkedList<>();
        callback.initialize();
        Request readyMarker = new Request(Request.Type.QUEUE);
        readyMarker.successCallback = device -> onDeviceReady();
        initRequests.add(readyMarker);
        List<Request> init = initRequests;
        // Cleared before the queue runs, so later enqueues take the normal posted path.
        initRequests = null;
        queue.addAll(0, init);
        next();
    }

    private void onDeviceReady() {
        ready = true;
        connectionObserver.onDeviceReady(bluetoothDevice);
        ConnectRequest request = connectRequest;
        connectRequest = null;
        if (request != null) request.notifySuccess(bluetoothDevice);
    }

    private void onOperationDone(Request.Type type, int status) {
        Request request = currentRequest;
        // Results are matched by type only, so a late callback for another type is dropped. A
        // nonzero GATT status becomes the failure status.
        if (request != null && request.type == type) {
            finish(request, status == BluetoothGatt.GATT_SUCCESS ? 0 : status);
        }
    }

    private void onNotification(BluetoothGattCharacteristic characteristic, byte[] value) {
        Data data = new Data(value);
        ValueChangedCallback callback = valueChangedCallbacks.get(characteristic);
        if (callback != null && callback.valueCallback != null) {
            callback.valueCallback.onDataReceived(bluetoothDevice, data);
        }
        WaitForValueChangedRequest wait = awaitingRequest;
        // A filter returning true rejects the value, and the wait continues. The registered
        // listener receives every notification either way, before the wait.
        if (wait != null && wait.characteristic == characteristic
                && (wait.filter == null || !wait.filter.filter(value))) {
            awaitingRequest = null;
            if (wait.valueCallback != null) wait.valueCallback.onDataReceived(bluetoothDevice, data);
            finish(wait, 0);
        }
    }

    /**
     * Binder-thread GATT callbacks are only posted here, to the main thread, where the queue state
     * is changed.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> BleManager.this.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> BleManager.this.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> onOperationDone(Request.Type.WRITE, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> onOperationDone(Request.Type.ENABLE_NOTIFICATIONS, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // Reads are handed to the subclass only; they do not complete any queued request.
            handler.post(() -> getGattCallback().onCharacteristicRead(gatt, characteristic));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            handler.post(() -> onNotification(characteristic, value));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // This overload serves versions below API 33, and the value is taken here, on the
            // callback thread, before posting.
            byte[] value = characteristic.getValue();
            handler.post(() -> onNotification(characteristic, value));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            handler.post(() -> {
                Request request = currentRequest;
                // The RSSI value is delivered before the request is finished.
                if (request instanceof ReadRssiRequest && status == BluetoothGatt.GATT_SUCCESS
                        && ((ReadRssiRequest) request).valueCallback != null) {
                    ((ReadRssiRequest) request).valueCallback.onRssiRead(bluetoothDevice, rssi);
                }
                onOperationDone(Request.Type.READ_RSSI, status);
            });
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            handler.post(() -> onPhy(Request.Type.SET_PREFERRED_PHY, txPhy, rxPhy, status));
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            handler.post(() -> onPhy(Request.Type.READ_PHY, txPhy, rxPhy, status));
        }
    };

    private void onPhy(Request.Type type, int txPhy, int rxPhy, int status) {
        Request request = currentRequest;
        // The type check keeps a PHY read result from completing a preferred-PHY request, and the
        // other way round.
        if (request instanceof PhyRequest && request.type == type && status == BluetoothGatt.GATT_SUCCESS
                && ((PhyRequest) request).valueCallback != null) {
            ((PhyRequest) request).valueCallback.onPhyChanged(bluetoothDevice, txPhy, rxPhy);
        }
        onOperationDone(type, status);
    }
}
