/*
 * Tests SdkSession apart from a full monitoring: the environment check's error precedence, how
 * orders are created and found in OrderRepository, and start failures. It also covers the connect
 * request handed to deviceConnector, the disconnect callback's codes and reset. Every test starts
 * from EcgExample.startApp, which wires the session's callbacks into the callbacks list that
 * last() reads. Tests that need a real link call connectAndOrder first.
 */
package com.nortevex.nortevex_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import com.nortevex.nortevex_sdk.bean.entity.OrderData;
import com.nortevex.nortevex_sdk.bean.entity.ScanResultDevice;
import com.nortevex.nortevex_sdk.bean.req.ReqCustody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ble.session.OrderRepository;
import examples.EcgExample;
import testing.Host;

/** The session's checks, orders, connection events, start errors and reset. */
@RunWith(RobolectricTestRunner.class)
public class SdkSessionTest {
    private final EcgExample app = new EcgExample();
    private SdkSession session;

    @Before
    public void setUp() {
        session = app.startApp();
    }

    /**
     * Returns the most recent callback line. It throws if no callback has arrived yet.
     */
    private String last() {
        return app.callbacks.get(app.callbacks.size() - 1);
    }

    /**
     * Each step keeps the earlier faults, so the codes show precedence. With location off the code
     * is 90002, with Bluetooth also off it is 90004, and once a permission is denied as well it is
     * 90001.
     */
    @Test
    public void environmentErrorsAreReportedLastCheckFirst() {
        assertEquals(0, session.checkEnvironment().getErrCode());
        Host.setLocation(app.app, false);
        assertEquals(90002, session.checkEnvironment().getErrCode());
        Host.setLocation(app.app, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(90004, session.checkEnvironment().getErrCode());
        shadowOf(app.app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(90001, session.checkEnvironment().getErrCode());
    }

    /**
     * The custody fields mirror what connectAndOrder sends, with a made-up device.
     */
    @Test
    public void anOrderIsCreatedOnceAndFoundAgain() {
        ReqCustody custody = new ReqCustody();
        custody.setCustodyNo("C1");
        custody.setDeviceName("TER012-0001");
        custody.setDeviceMac("AA:BB:CC:00:00:01");
        custody.setDeviceSn("SN1");
        custody.setDeviceModel("TER012");
        OrderData created = session.getOrCreateOrder(custody);
        // A newly created order starts with status 1.
        assertEquals(1, (int) created.getStatus());
        // A second call with the same custody number returns the stored order, with the same id,
        // rather than a new one.
        assertEquals(created.getId(), session.getOrCreateOrder(custody).getId());
        assertEquals("C1", session.custodyNo);
        assertEquals("AA:BB:CC:00:00:01", OrderRepository.getInstance().getCurOrderData().getDeviceHostMac());

        // Once the status is 5, the order is no longer the current order, but a lookup by custody
        // number still finds it.
        created.setStatus(5);
        created.save();
        assertNull(OrderRepository.getInstance().getCurOrderData());
        assertNotNull(OrderRepository.getInstance().findOrderByCustody("C1"));
    }

    /**
     * No device gives 50001, and a device that is not connected gives 50002. With location also
     * off, the same unconnected device gives 90002, so the environment is checked before the
     * connection.
     */
    @Test
    public void startFailsWithoutDeviceOrConnectionOrEnvironment() {
        session.startCollect(null);
        assertTrue(last().startsWith("start {\"code\":50001"));

        ScanResultDevice device = new ScanResultDevice();
        device.setDeviceName("TER012-0005");
        device.setDeviceMac("AA:BB:CC:00:00:05");
        session.startCollect(device);
        assertTrue(last(), last().startsWith("start {\"code\":50002"));

        Host.setLocation(app.app, false);
        session.startCollect(device);
        assertTrue(last(), last().startsWith("start {\"code\":90002"));
    }

    /**
     * If the monitor never answers, the start still ends with code 50001, and the session does not
     * count as monitoring.
     */
    @Test
    public void startTimesOutWhenTheMonitorDoesNotAnswer() {
        app.connectAndOrder(session);
        app.monitor.answering = false;
        app.startCollect(session);
        assertTrue(last(), last().startsWith("start {\"code\":50001"));
        assertFalse(session.isMonitoring());
    }

    @Test
    public void connectCustodyAsksTheAppToConnectADeviceThatIsNotConnected() {
        List<ScanResultDevice> asked = new ArrayList<>();
        // Records the devices the session asks the app to connect, in place of a real connection.
        session.deviceConnector = asked::add;
        ReqCustody custody = new ReqCustody();
        custody.setDeviceName("TER012-0006");
        custody.setDeviceMac("AA:BB:CC:00:00:06");
        // The monitor is not connected yet, so the session asks once, passing the custody's MAC.
        session.connectCustody(custody);
        assertEquals(1, asked.size());
        assertEquals("AA:BB:CC:00:00:06", asked.get(0).getDeviceMac());

        app.connectAndOrder(session);
        asked.clear();
        // For the already connected monitor no connect request is made.
        session.connectCustody(app.custody);
        assertTrue(asked.isEmpty());
    }

    @Test
    public void linkEventsReachTheDisconnectCallback() {
        app.connectAndOrder(session);
        app.monitor.dropLink();
        // A link lost on the monitor's side is reported with code 10001.
        assertTrue(Host.runUntil(() -> app.callbacks.contains("disconnect {\"code\":10001,\"message\":\"设备连接已断开\"}"), 2000));
        // Calling onConnectionChanged(0) directly reports code 20001.
        session.onConnectionChanged(0);
        assertTrue(last().startsWith("disconnect {\"code\":20001"));
        // With the shared PacketState set to 1 the same call stays silent. The state is put back
        // to 0 straight away, since the singleton outlives this test.
        common.PacketState.InstanceHolder.instance.state = 1;
        int count = app.callbacks.size();
        session.onConnectionChanged(0);
        common.PacketState.InstanceHolder.instance.state = 0;
        assertEquals("no report while the data are recovered", count, app.callbacks.size());
    }

    @Test
    public void resetReturnsToIdleAndDisconnects() {
        app.connectAndOrder(session);
        app.startCollect(session);
        assertTrue(session.isMonitoring());
        assertEquals(app.monitor.serial, session.getDeviceInfo().getDeviceSn());
        // The device info comes from the monitor: its serial and this firmware version string.
        assertEquals("1.0.3.20", session.getDeviceInfo().getSystemVersion());

        OrderData order = OrderRepository.getInstance().getCurOrderData();
        // reset disconnects on its own, reports code 20002, clears custodyState and custodyNo, and
        // leaves the stored order at status 3.
        session.reset();
        assertTrue(Host.runUntil(() -> !app.monitor.isConnected(), 2000));
        assertTrue(app.callbacks.contains("disconnect {\"code\":20002,\"message\":\"设备连接已断开\"}"));
        assertEquals(0, session.custodyState);
        assertNull(session.custodyNo);
        assertEquals(3, (int) OrderRepository.getInstance().findOrderByCustody(order.getCustodyNo()).getStatus());
    }
}
