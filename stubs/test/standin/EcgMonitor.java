/*
 * Stand-in for the Bluetooth LE ECG monitor, which cannot be had here. It runs inside
 * Robolectric's Bluetooth shadows: it advertises its name to LE scans, offers the GATT table the
 * SDK's manager looks for (service fff0, write fff1, notify fff4 with its 2902 descriptor) and
 * answers each 5A command frame written to it from its own state: business status, battery,
 * firmware version, serial number and the length and range of its recording.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class EcgMonitor {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final String mac;
    public final BluetoothDevice device;
    public volatile int battery = 87;
    public volatile int rssi = -58;
    public volatile String firmware = "1.0.3.20";
    public final String serial;
    /** The business: 1 while a monitoring runs on the device, 0 when it is closed. */
    public volatile int status = 1;
    /** While false the monitor ignores every command. */
    public volatile boolean answering = true;
    /** Every frame the SDK wrote, in order. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
    /** The recording kept by the device. */
    protected final ByteArrayOutputStream recording = new ByteArrayOutputStream();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback sdk;
    private BluetoothGattCharacteristic notify;
    private boolean notifying;

    public EcgMonitor(String name, String mac) {
        this.name = name;
        this.mac = mac;
        this.serial = "SN" + mac.replace(":", "");
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** Makes the monitor visible to the LE scans that start from now on. */
    public void advertise() {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] advertisement = new byte[3 + 2 + nameBytes.length];
        advertisement[0] = 2;
        advertisement[1] = 0x01; // flags
        advertisement[2] = 0x06;
        advertisement[3] = (byte) (nameBytes.length + 1);
        advertisement[4] = 0x09; // complete local name
        System.arraycopy(nameBytes, 0, advertisement, 5, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi,
                SystemClock.elapsedRealtimeNanos());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The link drops on the monitor's side. */
    public void dropLink() {
        if (gatt != null) gatt.disconnect();
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setRssi(rssi);
        sdk = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        notifying = false;
        handler.post(gatt::connect);
    }

    /** Sends a notification on fff4, as the monitor's radio would. */
    protected void notifySdk(byte[] value) {
        BluetoothGatt link = gatt;
        if (link == null || !notifying || !shadowOf(link).isConnected()) return;
        byte[] copy = value.clone();
        handler.post(() -> sdk.onCharacteristicChanged(link, notify, copy));
    }

    /** Sees what the SDK's GATT client does and hands every event on to it. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            sdk.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            sdk.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            sdk.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            sdk.onCharacteristicWrite(g, characteristic, status);
            if (WRITE.equals(characteristic.getUuid())) {
                received.add(frame);
                if (answering) onCommand(frame);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            sdk.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            sdk.onPhyUpdate(g, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            sdk.onPhyRead(g, txPhy, rxPhy, status);
        }
    }

    /** A command frame: 5A, operation (00 read, 02 write), command ID, index, payload. */
    protected void onCommand(byte[] frame) {
        if (frame.length < 4 || frame[0] != 0x5a) return;
        boolean read = frame[1] == 0x00;
        byte command = frame[2];
        byte index = frame[3];
        switch (command) {
            case 0x30: // business status
                if (read) {
                    reply(true, command, index, (byte) status);
                } else if (frame.length > 4) {
                    onStatusWrite(frame[4], index);
                }
                break;
            case 0x0b:
                if (read) reply(true, command, index, (byte) battery);
                break;
            case 0x05:
                if (read) reply(true, command, index, firmware.getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x02:
                if (read) reply(true, command, index, serial.getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x39: // length of the recording
                if (read) reply(true, command, index, int32(recordingLength()));
                break;
            default:
                break;
        }
    }

    /**
     * Writing 2 closes the business: the device stops recording and answers with the range of its
     * recording, start and end, 5 bytes each.
     */
    protected void onStatusWrite(byte value, byte index) {
        if (value == 2) status = 0;
        byte[] payload = new byte[11];
        payload[0] = 0; // written
        System.arraycopy(int40(0), 0, payload, 1, 5);
        System.arraycopy(int40(recordingLength()), 0, payload, 6, 5);
        reply(false, (byte) 0x30, index, payload);
    }

    protected int recordingLength() {
        synchronized (recording) {
            return recording.size();
        }
    }

    protected void reply(boolean toRead, byte command, byte index, byte... payload) {
        byte[] frame = new byte[4 + payload.length];
        frame[0] = 0x5a;
        frame[1] = (byte) (toRead ? 0x01 : 0x03);
        frame[2] = command;
        frame[3] = index;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        notifySdk(frame);
    }

    static byte[] int32(long value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    static byte[] int40(long value) {
        return new byte[]{(byte) (value >> 32), (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}
