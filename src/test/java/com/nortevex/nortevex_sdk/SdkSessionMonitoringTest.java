package com.nortevex.nortevex_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.nortevex.nortevex_sdk.bean.entity.DBEcgOffset;
import com.nortevex.nortevex_sdk.bean.entity.OrderData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import ble.session.OrderRepository;
import examples.EcgExample;
import testing.Host;

/** Start, then the live data of a monitoring. */
@RunWith(RobolectricTestRunner.class)
public class SdkSessionMonitoringTest {

    @Test
    public void liveDataFollowTheMonitorAndItsRecordingIsWritten() {
        EcgExample app = new EcgExample();
        SdkSession session = app.startApp();
        app.connectAndOrder(session);
        app.monitor.heartRate = 66;
        app.monitor.leadOffFrom = 4;
        app.monitor.leadOffTo = 6;
        app.startCollect(session);
        // The first callback after starting must be a successful start. The whole callback is the
        // assertion message, so a failure shows it.
        assertTrue(app.callbacks.get(0), app.callbacks.get(0).startsWith("start {\"code\":1,"));
        OrderData order = OrderRepository.getInstance().getCurOrderData();
        assertTrue(order.getStartTime() != null);

        // 11 s of simulated time is enough for several RSSI and battery reports and for the
        // lead-off window to open and close.
        Host.run(11000);
        assertEquals("one start result", 1, app.callbacks.stream().filter(c -> c.startsWith("start")).count());
        String lastRate = null;
        int rssi = 0, battery = 0;
        for (String line : app.callbacks) {
            if (line.startsWith("heartRate")) lastRate = line;
            if (line.contains("bleRssi")) rssi++;
            if (line.contains("\"battery\"")) battery++;
        }
        // "heartRate " is 10 characters, so substring(10) leaves only the JSON that print
        // appended.
        int rate = JSONObject.parseObject(lastRate.substring(10)).getJSONObject("data").getIntValue("heartRate");
        // The reported rate may differ from the monitor's 66 by up to 2, so anything from 64 to 68
        // passes.
        assertTrue("heart rate " + rate, Math.abs(rate - 66) <= 2);
        assertTrue(rssi >= 2 && battery >= 2);
        int lost = app.callbacks.indexOf("realtime {\"code\":1,\"data\":{\"isLost\":true,\"type\":\"leadState\"},\"message\":\"导联脱落\"}");
        int back = app.callbacks.indexOf("realtime {\"code\":1,\"data\":{\"isLost\":false,\"type\":\"leadState\"},\"message\":\"导联恢复\"}");
        // lost > 0 also requires that the lead-lost event is not the first callback, which is the
        // start result; back must come after lost.
        assertTrue(String.join("\n", app.callbacks), lost > 0 && back > lost);

        byte[] recorded = app.monitor.recording();
        File file = new File(OrderRepository.getInstance().getOrderLogPath(order));
        // Only the first 2048 bytes are compared. The file may still lag behind the monitor when
        // the test reads it.
        assertTrue(recorded.length >= 2048);
        byte[] written = EcgExample.read(file);
        assertTrue(Arrays.equals(Arrays.copyOf(recorded, 2048), Arrays.copyOf(written, 2048)));
        // The first stored range must start at offset 0 and cover at least the 2048 bytes compared
        // above.
        List<DBEcgOffset> ranges = LitePal.where("custodyNo = ?", order.getCustodyNo()).find(DBEcgOffset.class);
        assertEquals(0, ranges.get(0).getStart());
        assertTrue(ranges.get(0).getEnd() >= 2048);
    }
}
