/*
 * Runs BleScanHelper and NortevexScanManager against three advertising monitors named TER012-0001,
 * TER010-0002 and TFEM-0003, of which only TER012-0001 is ever reported. The listener records
 * names from onDeviceFound, the list from onScanComplete and whether onScanTimeout fired, so each
 * test can tell which callbacks a scan mode uses.
 */
package ble.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.nortevex.ble.core.base.NortevexBleManager;
import com.nortevex.ble.core.base.NortevexProductManager;
import com.nortevex.ble.scanner.NortevexScanManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;
import standin.EcgMonitor;
import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class BleScanHelperTest {
    private Application app;
    private final List<String> found = new ArrayList<>();
    private List<ScanResult> complete;
    private boolean timedOut;

    @Before
    public void setUp() {
        app = Host.start();
        new EcgMonitor("TER012-0001", "AA:BB:CC:00:00:01").advertise();
        new EcgMonitor("TER010-0002", "AA:BB:CC:00:00:02").advertise();
        new EcgMonitor("TFEM-0003", "AA:BB:CC:00:00:03").advertise();
    }

    /**
     * Each call returns a new helper wired to the shared recording listener, and each test calls
     * it once.
     */
    private BleScanHelper helper() {
        BleScanHelper helper = new BleScanHelper(app);
        helper.listener = new BleScanHelper.ScanListener() {
            @Override
            public void onDeviceFound(ScanResult result) {
                found.add(result.getScanRecord().getDeviceName());
            }

            @Override
            public void onScanComplete(List<ScanResult> results) {
                complete = results;
            }

            @Override
            public void onScanTimeout() {
                timedOut = true;
            }
        };
        return helper;
    }

    @Test
    public void collectModeReportsTheSupportedMonitorsWhenTheScanEnds() {
        helper().startScan(true);
        // startScan(true) collects results and reports them once, when the scan ends, with no
        // per-device calls; the test allows up to 7 s.
        assertTrue(Host.runUntil(() -> complete != null, 7000));
        assertEquals(1, complete.size());
        assertEquals("AA:BB:CC:00:00:01", complete.get(0).getDevice().getAddress());
        assertTrue(found.isEmpty());
    }

    @Test
    public void realtimeModeReportsEachSupportedMonitorThenTimesOut() {
        helper().startScan(false);
        assertTrue(Host.runUntil(() -> timedOut, 7000));
        // startScan(false) reports each supported device through onDeviceFound, then ends with
        // onScanTimeout instead of onScanComplete.
        assertEquals(List.of("TER012-0001"), found);
        assertEquals(null, complete);
    }

    @Test
    public void aScanStartedAgainRunsItsWholeTime() {
        NortevexScanManager scanner = NortevexScanManager.getInstance(app);
        long[] stoppedAt = new long[1];
        // Records the wall-clock time at which the scanner stops.
        scanner.setNortevexScanCallBack(new com.nortevex.ble.scanner.NortevexScanCallBack() {
            public void onScanResult(int callbackType, ScanResult result) { }
            public void onBatchScanResults(List<ScanResult> results) { }
            public void checkLocalBleStatus(boolean ok, String msg) { }
            public void stopScan() { stoppedAt[0] = System.currentTimeMillis(); }
            public void onScanFailed(int errorCode) { }
        });
        scanner.startScan(app);
        // The second start comes 2 s into the first scan.
        Host.run(2000);
        long again = System.currentTimeMillis();
        scanner.startScan(app);
        assertTrue(Host.runUntil(() -> stoppedAt[0] > 0, 5000));
        // The stop is measured from the second start and must come at least 2900 ms after it, so
        // the second start has to reset the scan's deadline instead of keeping the first one.
        assertTrue("stopped after " + (stoppedAt[0] - again) + " ms", stoppedAt[0] - again >= 2900);
    }

    @Test
    public void scanAndConnectConnectsTheMonitorWithThatMac() {
        // Scans for the given MAC and connects to it; the test waits up to 5 s for its manager to
        // report ready.
        NortevexScanManager.getInstance(app).startScanAndConnect(app, "AA:BB:CC:00:00:01");
        assertTrue(Host.runUntil(() -> {
            NortevexBleManager manager = NortevexProductManager.getInstance(app).getNortevexBleManagerByMac("AA:BB:CC:00:00:01");
            return manager != null && manager.isReady();
        }, 5000));
    }
}
