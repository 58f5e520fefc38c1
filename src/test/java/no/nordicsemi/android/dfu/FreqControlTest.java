/*
 * Tests FreqControl.getScanDelayTime against the scan history it keeps in preferences under
 * SP_FREQ_CONTROL. In the first test, five scans in a row give no delay, and the sixth must wait
 * for most of MIN_SCAN_PERIOD_MS. In the second, five stored scans that are older than the period
 * no longer count, so the next scan gives 0.
 */
package no.nordicsemi.android.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.nortevex.ble.utils.PreferencesUtils;
import com.nortevex.nortevex_sdk.SdkSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FreqControlTest {

    @Test
    public void fiveScansPassAndTheSixthWaitsForThePeriod() {
        Context context = RuntimeEnvironment.getApplication();
        SdkSession.SingletonHolder.instance.context = context;
        for (int i = 0; i < 5; i++) {
            assertEquals(0, FreqControl.getScanDelayTime(context));
        }
        long wait = FreqControl.getScanDelayTime(context);
        // The five earlier calls ran a moment ago, so the wait is just under the full period; the
        // 30000 ms lower bound holds only while those calls are fast.
        assertTrue("waits " + wait, wait > 30000 && wait <= FreqControl.MIN_SCAN_PERIOD_MS);
    }

    @Test
    public void scansOlderThanThePeriodNoLongerCount() {
        Context context = RuntimeEnvironment.getApplication();
        // One second past the period, so even the newest of the five stored scans (old + 4) is
        // outside it.
        long old = System.currentTimeMillis() - FreqControl.MIN_SCAN_PERIOD_MS - 1000;
        StringBuilder json = new StringBuilder("[");
        // Builds [{"scanTime":old},{"scanTime":old+1},…,{"scanTime":old+4}], five entries in the
        // form the test stores for FreqControl to read.
        for (int i = 0; i < 5; i++) json.append(i == 0 ? "" : ",").append("{\"scanTime\":").append(old + i).append('}');
        PreferencesUtils.putString(context, FreqControl.SP_FREQ_CONTROL, json.append(']').toString());

        assertEquals(0, FreqControl.getScanDelayTime(context));
    }
}
