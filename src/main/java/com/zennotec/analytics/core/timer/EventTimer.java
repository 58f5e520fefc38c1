package com.zennotec.analytics.core.timer;

import android.os.SystemClock;

import com.zennotec.analytics.common.utils.LogUtils;

import java.util.concurrent.TimeUnit;

/**
 * Measures an event's duration in milliseconds on the SystemClock.elapsedRealtime clock, adding up
 * time across pauses. The result is reported in timeUnit.
 */
public class EventTimer {

    private final TimeUnit timeUnit;

    private long startTime;
    private long endTime;
    private long eventAccumulatedDuration;
    private static final long MILLISECONDS_PER_DAY = 1000 * 60 * 60 * 24L;
    private boolean isPaused = false;

    public EventTimer(TimeUnit timeUnit, long startTime) {
        this.startTime = startTime;
        this.timeUnit = timeUnit;
        this.eventAccumulatedDuration = 0;
        // An endTime of -1 means the timer has not ended yet.
        this.endTime = -1;
    }

    public float duration() {
        if (isPaused) {
            // While paused, the current segment counts as zero, so only the accumulated time is
            // reported.
            endTime = startTime;
        } else {
            // The first call that is not paused fixes endTime, and later calls reuse that value.
            endTime = endTime < 0 ? SystemClock.elapsedRealtime() : endTime;
        }
        long eventDuration = (endTime - startTime) + eventAccumulatedDuration;
        // The duration time is required to be positive and does not exceed 24 hours (86400000 millis). Otherwise, it is invalid.
        if (eventDuration < 0 || eventDuration > MILLISECONDS_PER_DAY) {
            return 0;
        }
        try {
            float eventDurationFloat = eventDuration;
            // Any unit other than seconds, minutes or hours reports milliseconds.
            if (timeUnit == TimeUnit.MILLISECONDS) {
                ;/*do nothing*/
            } else if (timeUnit == TimeUnit.SECONDS) {
                eventDurationFloat = eventDuration / 1000.0f;
            } else if (timeUnit == TimeUnit.MINUTES) {
                eventDurationFloat = eventDuration / 1000.0f / 60.0f;
            } else if (timeUnit == TimeUnit.HOURS) {
                eventDurationFloat = eventDuration / 1000.0f / 60.0f / 60.0f;
            }
            if (eventDurationFloat < 0) {
                eventDurationFloat = 0;
            } else {
                // Rounded to three decimals. For example, 90500 ms in MINUTES gives 1.50833, which
                // becomes 1.508.
                eventDurationFloat = Math.round(eventDurationFloat * 1000d) / 1000f;
            }
            return eventDurationFloat;
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
        return 0;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public long getEventAccumulatedDuration() {
        return eventAccumulatedDuration;
    }

    public void setEventAccumulatedDuration(long eventAccumulatedDuration) {
        this.eventAccumulatedDuration = eventAccumulatedDuration;
    }

    /**
     * Pausing adds (nowTime - startTime) to the accumulated total; for example, a start at 1000
     * and a pause at 4000 add 3000. Both pausing and resuming start a new segment at nowTime,
     * which must come from the elapsedRealtime clock, and clear the end fixed by duration().
     */
    public void setTimerState(boolean isPaused, long nowTime) {
        this.isPaused = isPaused;
        if (isPaused) {
            eventAccumulatedDuration = eventAccumulatedDuration + nowTime - startTime;
        }
        startTime = nowTime;
        // The new segment has not ended yet.
        endTime = -1;
    }

    public boolean isPaused() {
        return isPaused;
    }
}
