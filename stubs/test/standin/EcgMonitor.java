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
    /** While false the monitor ignores every command and sends nothing. */
    public volatile boolean answering = true;
    /** Every frame the SDK wrote, in order. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
    /** The recording kept by the device. */
    protected final ByteArrayOutputStream recording = new ByteArrayOutputStream();

    /** Heart rate of the generated ECG, beats per minute. */
    public volatile int heartRate = 75;
    /** Lead 1 is off during these seconds of every minute of the recording. */
    public volatile int leadOffFrom = 12, leadOffTo = 15;
    /** Blocks whose file packets get lost on the air while streaming. */
    public final java.util.Set<Integer> droppedBlocks = Collections.synchronizedSet(new java.util.HashSet<>());
    /** Blocks streamed with a wrong byte, as a bad radio link would deliver them. */
    public final java.util.Set<Integer> corruptedBlocks = Collections.synchronizedSet(new java.util.HashSet<>());

    static final int RATE = 125;
    static final int FRAME_SAMPLES = 8;
    static final int BLOCK = 2048;
    static final int BLOCK_SAMPLES = (BLOCK - 4) / 2;
    static final int PACKET_DATA = 200;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final short[] pending = new short[BLOCK_SAMPLES];
    private int pendingCount;
    private long sampleIndex;
    private long streamStart;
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

    public boolean isNotifying() {
        return notifying;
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
        if (link == null || !notifying || !answering || !shadowOf(link).isConnected()) return;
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
            if (notifying) startStreaming();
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
            case 0x54: // range request: property(2), start(4), length(4)
            case 0x50: // batch data request: start(4), length(4)
                if (!read) {
                    int at = command == 0x54 ? 6 : 4;
                    if (frame.length >= at + 8) {
                        long start = uint32(frame, at);
                        sendRange(start, uint32(frame, at + 4), true);
                    }
                }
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
        if (value == 2 && status == 1) {
            status = 0;
            flushPartialBlock();
        }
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

    // ---- the recording and its streaming ----

    private void startStreaming() {
        streamStart = SystemClock.uptimeMillis() - sampleIndex * 1000 / RATE;
        handler.removeCallbacks(stream);
        handler.post(stream);
    }

    /** Every 64 ms of the recording: one 55-frame of 8 samples while the business runs. */
    private final Runnable stream = new Runnable() {
        @Override
        public void run() {
            if (!isConnected() || !notifying) return;
            long due = (SystemClock.uptimeMillis() - streamStart) * RATE / 1000;
            while (status == 1 && sampleIndex + FRAME_SAMPLES <= due) {
                sendFrame();
            }
            if (status != 1) streamStart = SystemClock.uptimeMillis() - sampleIndex * 1000 / RATE;
            handler.postDelayed(this, 1000L * FRAME_SAMPLES / RATE);
        }
    };

    /** The generated ECG: P, QRS and T waves at heartRate, in ADC units. */
    static double ecg(long index, int heartRate) {
        double beat = 60.0 / heartRate;
        double t = (index / (double) RATE) % beat;
        return wave(t, 0.10, 0.020, 120) + wave(t, 0.23, 0.008, -150) + wave(t, 0.25, 0.010, 1200)
                + wave(t, 0.27, 0.008, -250) + wave(t, 0.50, 0.040, 300);
    }

    private static double wave(double t, double at, double width, double amplitude) {
        double x = (t - at) / width;
        return amplitude * Math.exp(-x * x / 2);
    }

    public boolean isLeadOff(long index) {
        long second = (index / RATE) % 60;
        return second >= leadOffFrom && second < leadOffTo;
    }

    private void sendFrame() {
        long seq = sampleIndex;
        byte[] frame = new byte[8 + FRAME_SAMPLES * 2];
        frame[0] = 0x55;
        frame[2] = (byte) (frame.length - 4);
        frame[3] = 0x08; // lead 1
        frame[4] = (byte) ((isLeadOff(seq) ? 0x10 : 0) | ((seq >> 24) & 0x0F));
        frame[5] = (byte) (seq >> 16);
        frame[6] = (byte) (seq >> 8);
        frame[7] = (byte) seq;
        for (int i = 0; i < FRAME_SAMPLES; i++) {
            short sample = (short) Math.round(ecg(sampleIndex++, heartRate));
            frame[8 + i * 2] = (byte) (sample >> 8);
            frame[9 + i * 2] = (byte) sample;
            pending[pendingCount++] = sample;
            if (pendingCount == BLOCK_SAMPLES) closeBlock();
        }
        notifySdk(frame);
    }

    /** A full block goes into the recording, its last 4 bytes the CRC32 of the others (LSB first). */
    private void closeBlock() {
        byte[] block = new byte[BLOCK];
        for (int i = 0; i < BLOCK_SAMPLES; i++) {
            block[i * 2] = (byte) (pending[i] >> 8);
            block[i * 2 + 1] = (byte) pending[i];
        }
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(block, 0, BLOCK - 4);
        long value = crc.getValue();
        for (int i = 0; i < 4; i++) block[BLOCK - 4 + i] = (byte) (value >> (8 * i));
        int number;
        synchronized (recording) {
            number = recording.size() / BLOCK;
            recording.write(block, 0, BLOCK);
        }
        pendingCount = 0;
        if (droppedBlocks.contains(number)) return;
        if (corruptedBlocks.contains(number)) {
            block = block.clone();
            block[100] ^= 0x5A;
        }
        sendPackets(block, (long) number * BLOCK, false);
    }

    /** The samples of an unfinished block close the recording, without a CRC. */
    private void flushPartialBlock() {
        if (pendingCount == 0) return;
        byte[] tail = new byte[pendingCount * 2];
        for (int i = 0; i < pendingCount; i++) {
            tail[i * 2] = (byte) (pending[i] >> 8);
            tail[i * 2 + 1] = (byte) pending[i];
        }
        long offset;
        synchronized (recording) {
            offset = recording.size();
            recording.write(tail, 0, tail.length);
        }
        pendingCount = 0;
        sendPackets(tail, offset, false);
    }

    /** A copy of the recording as the device keeps it. */
    public byte[] recording() {
        synchronized (recording) {
            return recording.toByteArray();
        }
    }

    /** Sends the recorded bytes [start, start + length) again, then the end-of-range packet. */
    private void sendRange(long start, long length, boolean requested) {
        byte[] all = recording();
        int from = (int) Math.max(0, Math.min(start, all.length));
        int to = (int) Math.max(from, Math.min(start + length, all.length));
        sendPackets(Arrays.copyOfRange(all, from, to), from, requested);
        if (requested) notifySdk(new byte[]{(byte) 0xA0, 0, 0, (byte) 0xE3, (byte) 0x80, 0x01});
    }

    /**
     * File packets: A0, 0, 0, E2, flags (40 = requested data), offset(4), length(2), 0, data.
     */
    private void sendPackets(byte[] data, long offset, boolean requested) {
        for (int at = 0; at < data.length; at += PACKET_DATA) {
            int length = Math.min(PACKET_DATA, data.length - at);
            byte[] packet = new byte[12 + length];
            packet[0] = (byte) 0xA0;
            packet[3] = (byte) 0xE2;
            packet[4] = (byte) (requested ? 0x40 : 0);
            System.arraycopy(int32(offset + at), 0, packet, 5, 4);
            packet[9] = (byte) (length >> 8);
            packet[10] = (byte) length;
            System.arraycopy(data, at, packet, 12, length);
            notifySdk(packet);
        }
    }

    static long uint32(byte[] bytes, int at) {
        return ((bytes[at] & 0xFFL) << 24) | ((bytes[at + 1] & 0xFFL) << 16) | ((bytes[at + 2] & 0xFFL) << 8) | (bytes[at + 3] & 0xFFL);
    }

    static byte[] int32(long value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    static byte[] int40(long value) {
        return new byte[]{(byte) (value >> 32), (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}
