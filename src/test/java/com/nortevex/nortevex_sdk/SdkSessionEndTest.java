package com.nortevex.nortevex_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nortevex.nortevex_sdk.bean.req.ReqCustody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import examples.EcgExample;
import testing.Host;

/** The end of a monitoring: the recording recovered, checked and handed over. */
@RunWith(RobolectricTestRunner.class)
public class SdkSessionEndTest {
    /**
     * Each test gets a fresh EcgExample, so its callbacks list starts empty. The SdkSession inside
     * it is still the one shared singleton.
     */
    private final EcgExample app = new EcgExample();
    private SdkSession session;

    /**
     * Every test needs a connected monitor and an existing order before collection can start.
     */
    @Before
    public void setUp() {
        session = app.startApp();
        app.connectAndOrder(session);
    }

    /**
     * Starts collecting, then lets simulated time run so the monitor produces the given number of
     * milliseconds of recording.
     */
    private void monitorFor(long millis) {
        app.startCollect(session);
        Host.run(millis);
    }

    @Test
    public void theRecordingIsRecoveredWhole() {
        monitorFor(9000);
        byte[] file = app.endAndRecover(session);
        assertTrue(app.callbacks.contains("progress {\"code\":1,\"data\":100}"));
        assertTrue(app.callbacks.stream().anyMatch(c -> c.startsWith("finish {\"code\":1,")));
        assertArrayEquals(app.monitor.recording(), file);
        // After a complete recovery the session's custodyState is back at 0.
        assertEquals(0, session.custodyState);
        // The session disconnects the monitor by itself after the hand-over, so the test waits up
        // to 2 s for the link to drop.
        assertTrue(Host.runUntil(() -> !app.monitor.isConnected(), 2000));
    }

    @Test
    public void aLostRangeIsRequestedAgain() {
        // Block 0 is never delivered, so recovery has to ask for that range again before the file
        // can match.
        app.monitor.droppedBlocks.add(0);
        monitorFor(9000);
        byte[] file = app.endAndRecover(session);
        assertArrayEquals(app.monitor.recording(), file);
    }

    @Test
    public void aCorruptedBlockIsRepaired() {
        // Block 0 arrives damaged; a byte-for-byte match shows it was fetched again rather than
        // kept.
        app.monitor.corruptedBlocks.add(0);
        monitorFor(9000);
        byte[] file = app.endAndRecover(session);
        assertTrue(app.callbacks.stream().anyMatch(c -> c.startsWith("finish {\"code\":1,")));
        assertArrayEquals(app.monitor.recording(), file);
    }

    @Test
    public void endFailsWhenTheMonitorStopsAnswering() {
        monitorFor(1000);
        // The monitor stops replying only after collection has started, so the end request itself
        // gets no answer.
        app.monitor.answering = false;
        session.endCustody(app.custody);
        // The failure is reported only after waiting, so the test allows up to 20 s of simulated
        // time for a finish callback.
        assertTrue(Host.runUntil(() -> app.callbacks.stream().anyMatch(c -> c.startsWith("finish")), 20000));
        assertTrue(app.callbacks.contains("finish {\"code\":70001,\"message\":\"结束失败\"}"));
    }

    @Test
    public void endIsRefusedForAMissingFieldAnUnknownOrderOrALostLink() {
        ReqCustody partial = new ReqCustody();
        partial.setCustodyNo("C1");
        // A custody carrying only its number, with no device fields, is one of the three refused
        // requests.
        session.endCustody(partial);
        ReqCustody unknown = copy(app.custody);
        unknown.setCustodyNo("UNKNOWN");
        // A full copy that differs only in the custody number, so it is refused for being unknown
        // and not for a missing field.
        session.endCustody(unknown);
        // With the link gone, the session's own valid custody must also be refused.
        app.monitor.dropLink();
        Host.runUntil(() -> !app.monitor.isConnected(), 2000);
        session.endCustody(app.custody);
        // Each refusal gives exactly one end callback. Only their codes are checked, not which
        // refusal gave which code.
        assertEquals(3, app.callbacks.stream().filter(c -> c.startsWith("end")).count());
        String ends = String.join("\n", app.callbacks);
        assertTrue(ends.contains("end {\"code\":70001,\"message\":\"结束失败\"}"));
        assertTrue(ends.contains("end {\"code\":70003,"));
        assertTrue(ends.contains("end {\"code\":70002,"));
    }

    /**
     * Copies the five fields the tests use, so changing the copy leaves app.custody as it was.
     */
    private static ReqCustody copy(ReqCustody custody) {
        ReqCustody copy = new ReqCustody();
        copy.setCustodyNo(custody.getCustodyNo());
        copy.setDeviceName(custody.getDeviceName());
        copy.setDeviceMac(custody.getDeviceMac());
        copy.setDeviceSn(custody.getDeviceSn());
        copy.setDeviceModel(custody.getDeviceModel());
        return copy;
    }
}
