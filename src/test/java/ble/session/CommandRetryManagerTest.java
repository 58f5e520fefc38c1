/*
 * Checks how CommandRetryManager resends commands to a connected EcgMonitor that has stopped
 * replying, by counting the frames the monitor receives. Each command is keyed by the index passed
 * as the second argument to sendWithRetry, which matches the index byte inside the command.
 */
package ble.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.nortevex.ble.core.NortevexBleCommandUtil;
import com.nortevex.ble.core.base.NortevexBleManager;
import com.nortevex.ble.core.base.NortevexProductManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.EcgMonitor;
import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class CommandRetryManagerTest {
    private EcgMonitor monitor;
    private NortevexBleManager manager;

    @Before
    public void setUp() {
        Application app = Host.start();
        monitor = new EcgMonitor("TER012-0009", "AA:BB:CC:00:00:09");
        NortevexProductManager products = NortevexProductManager.getInstance(app);
        manager = products.getNortevexMangerByDeviceNameAndAddress(monitor.name, monitor.mac);
        products.connectNortevexBle(monitor.device);
        assertTrue(Host.runUntil(manager::isReady, 3000));
        monitor.answering = false;
        // Clears the frames sent while connecting, so received counts only the frames each test
        // sends.
        monitor.received.clear();
    }

    @Test
    public void anUnconfirmedCommandIsSentTwiceThenGivenUp() {
        CommandRetryManager.getInstance().sendWithRetry(manager, 37,
                NortevexBleCommandUtil.getStatusReadReq((byte) 37), "read");
        Host.run(6500);
        // Within 6.5 s an unconfirmed command is written twice, the first send and one retry, and
        // then no more.
        assertEquals(2, monitor.received.size());
    }

    @Test
    public void eachUnconfirmedCommandKeepsItsOwnRetry() {
        CommandRetryManager.getInstance().sendWithRetry(manager, 37,
                NortevexBleCommandUtil.getStatusReadReq((byte) 37), "read");
        CommandRetryManager.getInstance().sendWithRetry(manager, 81,
                NortevexBleCommandUtil.getStatusWriteReq((byte) 81, (byte) 2), "close");
        Host.run(6500);
        // Indices 37 and 81 are retried separately, so each is written twice, making four frames
        // in all.
        assertEquals(4, monitor.received.size());
    }

    @Test
    public void aConfirmedCommandIsNotSentAgain() {
        CommandRetryManager.getInstance().sendWithRetry(manager, 81,
                NortevexBleCommandUtil.getStatusWriteReq((byte) 81, (byte) 2), "close");
        Host.run(500);
        // markCompleted with the same index, 81, stops the pending retry, so after a further 3 s
        // only the first send has arrived.
        CommandRetryManager.getInstance().markCompleted(81);
        Host.run(3000);
        assertEquals(1, monitor.received.size());
    }
}
