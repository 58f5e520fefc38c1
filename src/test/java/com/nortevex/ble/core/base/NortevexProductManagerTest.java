/*
 * Drives NortevexProductManager and NortevexBleManager against an EcgMonitor over a Robolectric
 * Bluetooth link, covering connect, disconnect, commands and their replies, and the pre-commands
 * sent before data is received. The recorder turns each connection callback into a string in
 * events and keeps the raw notification bytes in data. Both lists are synchronized so callbacks
 * can add to them from another thread.
 */
package com.nortevex.ble.core.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

import com.nortevex.ble.core.NortevexBleCommandUtil;
import com.nortevex.ble.core.NortevexConnectAndDataCallBack;
import com.nortevex.ble.data.Data;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.EcgMonitor;
import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class NortevexProductManagerTest {
    private static final String MAC = "AA:BB:CC:00:00:07";
    private Application app;
    private EcgMonitor monitor;
    private NortevexProductManager products;
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> data = Collections.synchronizedList(new ArrayList<>());

    private final NortevexConnectAndDataCallBack recorder = new NortevexConnectAndDataCallBack() {
        public void initialize() { events.add("initialize"); }
        public void onDeviceConnected(BluetoothDevice device) { events.add("connected"); }
        public void onDeviceConnecting(BluetoothDevice device) { events.add("connecting"); }
        public void onDeviceDisconnected(BluetoothDevice device, int error) { events.add("disconnected"); }
        public void onDeviceDisconnecting(BluetoothDevice device) { events.add("disconnecting"); }
        public void onDeviceFailedToConnect(BluetoothDevice device, int reason) { events.add("failed"); }
        // Notes whether the monitor had notifications on at the moment ready fired, which is how
        // the first test checks that they are enabled before ready.
        public void onDeviceReady(BluetoothDevice device) { events.add(monitor.isNotifying() ? "ready" : "ready, not notifying"); }
        public void onRssiRead(BluetoothDevice device, int rssi) { events.add("rssi " + rssi); }
        public void onDataReceived(BluetoothDevice device, Data value) { data.add(value.getValue()); }
    };

    @Before
    public void setUp() {
        app = Host.start();
        monitor = new EcgMonitor("TER012-0007", MAC);
        products = NortevexProductManager.getInstance(app);
    }

    /**
     * Creates the manager for the monitor's name and MAC, attaches the recorder, connects and
     * waits up to 3 s for ready; the recorder is set before connecting so the connect events are
     * captured.
     */
    private NortevexBleManager connect() {
        NortevexBleManager manager = products.getNortevexMangerByDeviceNameAndAddress(monitor.name, MAC);
        manager.setNortevexConnectAndDataCallBack(recorder);
        products.connectNortevexBle(monitor.device);
        assertTrue(Host.runUntil(manager::isReady, 3000));
        return manager;
    }

    @Test
    public void connectReachesReadyWithNotificationsOnAndDisconnectClosesTheLink() {
        NortevexBleManager manager = connect();
        // The callbacks arrive in this order, with initialize between connected and ready.
        assertEquals(List.of("connecting", "connected", "initialize", "ready"), events);
        assertTrue(monitor.isConnected());

        boolean[] called = new boolean[1];
        products.disConnectNortevexBle(MAC, new NortevexProductManager.DisconnectCallback() {
            public void onSucc() { called[0] = true; }
            public void onFail() { }
        });
        // onSucc has already run when disConnectNortevexBle returns, and the disconnected event
        // follows later.
        assertTrue(called[0]);
        assertTrue(Host.runUntil(() -> events.contains("disconnected"), 2000));
        assertFalse(monitor.isConnected());
        assertFalse(manager.isConnected());
        // After the disconnect, the product manager no longer finds a manager for the MAC.
        assertNull(products.getNortevexBleManagerByMac(MAC));
    }

    @Test
    public void aMonitorWithoutANameBecomesReady() {
        NortevexBleManager manager = products.getNortevexMangerByDeviceNameAndAddress(monitor.name, MAC);
        // The device name is cleared before connecting, so becoming ready does not depend on a
        // name.
        org.robolectric.Shadows.shadowOf(monitor.device).setName(null);
        manager.connect(monitor.device).enqueue();
        assertTrue(Host.runUntil(manager::isReady, 3000));
    }

    @Test
    public void commandsReachTheMonitorAndItsRepliesComeBack() {
        NortevexBleManager manager = connect();
        monitor.battery = 64;
        manager.writeCmdData(NortevexBleCommandUtil.getPowerReadReq((byte) 82));
        assertTrue(Host.runUntil(() -> !data.isEmpty(), 2000));
        // The power read with index 82 comes back as a read reply carrying the battery level: 5a
        // 01 0b 82 64.
        assertArrayEquals(new byte[]{0x5a, 0x01, 0x0b, 82, 64}, data.get(0));

        manager.readRssiInfo();
        // The RSSI read result reaches onRssiRead, recorded here as rssi -58.
        assertTrue(Host.runUntil(() -> events.contains("rssi -58"), 2000));
    }

    @Test
    public void preCommandsAreSentUntilTheirRepliesArrive() {
        // With this flag set, connecting sends the pre-command, a status write with index 2 and
        // value 2, as the first frame.
        products.setNeedClearDataDevice(true);
        NortevexBleManager manager = connect();
        byte[] preCommand = NortevexBleCommandUtil.getStatusWriteReq((byte) 2, (byte) 2);
        assertArrayEquals(preCommand, monitor.received.get(0));

        monitor.received.clear();
        // With replies coming back, all ten writes arrive within 5 s and exeStatus ends up true.
        manager.sendCmdByBeforeReceiveData();
        // one command, ten attempts, each answered
        assertTrue(Host.runUntil(() -> monitor.received.size() == 10, 5000));
        for (byte[] frame : monitor.received) assertArrayEquals(preCommand, frame);
        assertTrue(manager.exeStatus);
    }

    @Test
    public void unansweredPreCommandIsRetriedAfterItsTimeout() {
        products.setNeedClearDataDevice(true);
        NortevexBleManager manager = connect();
        monitor.received.clear();
        // With replies off, each attempt has to wait out its timeout.
        monitor.answering = false;
        manager.sendCmdByBeforeReceiveData();
        Host.run(7000);
        // the first attempt waited 5 s for a reply, then the command was written again
        assertEquals(2, monitor.received.size());
        // No reply arrived, so exeStatus stays false.
        assertFalse(manager.exeStatus);
    }
}
