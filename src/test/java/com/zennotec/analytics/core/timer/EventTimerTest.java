/*
 * A millisecond timer ended 40 minutes after its start at 0 must report exactly 40 × 60 × 1000 =
 * 2,400,000 as its float duration.
 */
package com.zennotec.analytics.core.timer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

public class EventTimerTest {
    @Test
    public void aMillisecondTimerOverHalfAnHourKeepsItsDuration() {
        EventTimer timer = new EventTimer(TimeUnit.MILLISECONDS, 0);
        timer.setEndTime(40 * 60 * 1000L);
        assertEquals(2400000f, timer.duration(), 0);
    }
}
