/*
 * Keeps one timer per event name in a single shared instance, and pauses or resumes the timers
 * against the elapsed-realtime clock, which keeps counting through deep sleep and ignores
 * wall-clock changes. appEnterBackground pauses every running timer and records its name;
 * appBecomeActive resumes only those timers, so a timer that was already paused stays paused.
 * Every method locks the instance, so the timer map and the background set always change together.
 */
package com.zennotec.analytics.core.timer;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The running event timers, by event name. While the app is in the background they are paused.
 */
public class EventTimerManager {
    private static final EventTimerManager INSTANCE = new EventTimerManager();
    private final Map<String, EventTimer> timers = new HashMap<>();
    /** The timers the app's going to the background paused; the user's pauses stay. */
    private final Set<String> pausedInBackground = new HashSet<>();

    public static EventTimerManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addEventTimer(String eventName, EventTimer timer) {
        // A second timer under the same name replaces the first.
        timers.put(eventName, timer);
    }

    /** Removes and returns the timer, or null. */
    public synchronized EventTimer removeTimer(String eventName) {
        return timers.remove(eventName);
    }

    public synchronized void updateTimerState(String eventName, boolean isPaused) {
        EventTimer timer = timers.get(eventName);
        // Acts only on a real change, so setting the current state again leaves the timer's time
        // untouched.
        if (timer != null && timer.isPaused() != isPaused) {
            timer.setTimerState(isPaused, SystemClock.elapsedRealtime());
        }
    }

    public synchronized void clearTimers() {
        timers.clear();
        // The background set is emptied too, so a later timer that reuses an old name is not
        // resumed by appBecomeActive.
        pausedInBackground.clear();
    }

    public synchronized void appBecomeActive() {
        long now = SystemClock.elapsedRealtime();
        for (String name : pausedInBackground) {
            EventTimer timer = timers.get(name);
            // A timer that was removed, or already resumed, while in the background is skipped.
            if (timer != null && timer.isPaused()) timer.setTimerState(false, now);
        }
        pausedInBackground.clear();
    }

    public synchronized void appEnterBackground() {
        long now = SystemClock.elapsedRealtime();
        for (Map.Entry<String, EventTimer> entry : timers.entrySet()) {
            if (!entry.getValue().isPaused()) {
                entry.getValue().setTimerState(true, now);
                pausedInBackground.add(entry.getKey());
            }
        }
    }
}
