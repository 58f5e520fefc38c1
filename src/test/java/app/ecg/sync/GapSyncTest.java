/*
 * Checks, against an EcgMonitor that records frames but does not reply, which ranges
 * SupplementRequester and OffsetSyncTask request, how supplement progress is reported, and how
 * stored offset rows are compacted page by page. setUp resets both shared instances' request times
 * and paging, and puts PacketState into a running supplement with a set timestamp for order C1.
 * Ranges are stored as DBEcgOffset rows through LitePal.
 */
package app.ecg.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.nortevex.ble.core.base.NortevexProductManager;
import com.nortevex.nortevex_sdk.SdkSession;
import com.nortevex.nortevex_sdk.bean.entity.DBEcgOffset;
import com.nortevex.nortevex_sdk.bean.req.ReqCustody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ble.session.CurrentDevicePrefs;
import common.PacketState;
import standin.EcgMonitor;
import testing.Host;

/**
 * Which missing ranges the supplement (SupplementRequester) and the background sync
 * (OffsetSyncTask) ask the monitor for, and how far the supplement has come.
 */
@RunWith(RobolectricTestRunner.class)
public class GapSyncTest {
    private EcgMonitor monitor;
    private final List<String> progress = new ArrayList<>();
    private final SupplementRequester requester = SupplementRequester.InstanceHolder.instance;
    private final OffsetSyncTask sync = OffsetSyncTask.InstanceHolder.instance;

    /** A connected monitor that takes the requests without answering, and an order C1. */
    @Before
    public void setUp() {
        Application app = Host.start();
        monitor = new EcgMonitor("TER012-0011", "AA:BB:CC:00:00:11");
        NortevexProductManager products = NortevexProductManager.getInstance(app);
        products.getNortevexMangerByDeviceNameAndAddress(monitor.name, monitor.mac);
        products.connectNortevexBle(monitor.device);
        // Waits up to 3 s for the connection to become ready before any request is made.
        assertTrue(Host.runUntil(() -> products.getNortevexBleManagerByMac(monitor.mac).isReady(), 3000));
        // Turns replies off and clears the frames sent while connecting, so received holds only
        // what each test causes.
        monitor.answering = false;
        monitor.received.clear();
        SdkSession session = SdkSession.SingletonHolder.instance;
        CurrentDevicePrefs.saveCurrentDevice(monitor.mac, monitor.name);
        ReqCustody custody = new ReqCustody();
        custody.setCustodyNo("C1");
        custody.setDeviceName(monitor.name);
        custody.setDeviceMac(monitor.mac);
        session.getOrCreateOrder(custody);
        session.custodyNo = "C1";
        // Collects the data field of each progress callback as a string.
        session.progressCallback = json -> progress.add(json.getString("data"));
        // Resets the last request times of both shared instances, so timing left over from an
        // earlier test does not carry over.
        requester.lastRequestTime = -1;
        sync.lastRequestTime = -1;
        sync.resetPaging();
        // State 1 means a supplement is running, and a non-zero timestamp means a packet time is
        // set, as PacketState defines them.
        PacketState.InstanceHolder.instance.state = 1;
        PacketState.InstanceHolder.instance.timestamp = 1;
    }

    static void store(long start, long end) {
        DBEcgOffset row = new DBEcgOffset();
        row.setCustodyNo("C1");
        row.setStart(start);
        row.setEnd(end);
        row.save();
    }

    static List<DBEcgOffset> rows() {
        return LitePal.where("custodyNo = ?", "C1").find(DBEcgOffset.class);
    }

    private void range(long start, long end) {
        requester.startOffset = start;
        requester.endOffset = end;
    }

    /** The range requests written to the monitor, as {start, length}. */
    static List<long[]> requests(EcgMonitor monitor) {
        List<long[]> requests = new ArrayList<>();
        for (byte[] frame : monitor.received) {
            // A range request is a frame whose third byte is 0x54; bytes 6 to 9 hold the start and
            // bytes 10 to 13 the length, both unsigned big-endian.
            if (frame[2] == 0x54) requests.add(new long[]{uint32(frame, 6), uint32(frame, 10)});
        }
        return requests;
    }

    private static long uint32(byte[] bytes, int at) {
        // Masks each byte with 0xFFL so the result is unsigned: FF FF FF FF gives 4294967295, not
        // -1.
        return ((bytes[at] & 0xFFL) << 24) | ((bytes[at + 1] & 0xFFL) << 16) | ((bytes[at + 2] & 0xFFL) << 8) | (bytes[at + 3] & 0xFFL);
    }

    @Test
    public void theHeadBeforeSeveralStoredRangesIsRequested() {
        range(0, 200000);
        store(2000, 3000);
        store(100000, 110000);
        requester.requestMissingData();
        Host.run(100);
        // The range is 0 to 200000 and the first stored row starts at 2000, so the first request
        // covers the head gap: start 0, length 2000.
        assertEquals(0, requests(monitor).get(0)[0]);
        assertEquals(2000, requests(monitor).get(0)[1]);
    }

    @Test
    public void overlappingAndOutsideRangesCountOnceTowardsProgress() {
        range(0, 10000);
        store(0, 6000);
        store(2000, 8000);
        store(20000, 30000);
        // The rows 0–6000 and 2000–8000 merge into 8000 received, and 20000–30000 lies outside the
        // range, so the result is 10 + 0.8 × 80 = 74.
        requester.updateProgress();
        Host.run(100);
        // 8000 of 10000 received: 80 % mapped onto 10..90
        assertEquals(List.of("74"), progress);
        // Short of the whole range, the supplement is not marked finished (state 2).
        assertNotEquals(2, PacketState.InstanceHolder.instance.state);
    }

    @Test
    public void aGapOverTheBudgetIsRequestedUpToTheBudget() {
        store(0, 1000);
        store(100000, 101000);
        // The gap between the two rows runs from 1000 to 100000, which is 99000 long.
        sync.requestGaps(rows(), 0);
        assertTrue(Host.runUntil(() -> !requests(monitor).isEmpty(), 4000));
        assertEquals(1000, requests(monitor).get(0)[0]);
        // The request is cut to 0x1000 × 15 = 61440 instead of the full 99000.
        assertEquals(0x1000 * 15, requests(monitor).get(0)[1]);
    }

    @Test
    public void everyPageOfRangesIsCompactedAndNewPagesAreCounted() {
        // Twenty-three rows far apart, plus one overlapping pair, make 25 rows.
        for (int i = 0; i < 23; i++) store(100000L * i, 100000L * i + 10);
        store(5000000, 5000100);
        store(5000050, 5000200);
        for (int i = 0; i < 3; i++) sync.advancePage();
        // After three pages, the overlapping pair has been merged into one row, leaving 24.
        assertEquals("the last of 3 pages", 24, rows().size());

        // Ten more rows and another overlapping pair bring the count to 36.
        for (int i = 0; i < 10; i++) store(6000000L + 100000L * i, 6000000L + 100000L * i + 10);
        store(8000000, 8000100);
        store(8000050, 8000200);
        for (int i = 0; i < 4; i++) sync.advancePage();
        // The fourth page now exists, and its overlapping pair merges to leave 35.
        assertEquals("a page added since", 35, rows().size());
    }
}
