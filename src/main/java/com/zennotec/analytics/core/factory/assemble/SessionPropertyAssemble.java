/*
 * When the config enables sessions, gives each track event a session id, and keeps the same id
 * while events arrive within the timeout of one another.
 */
package com.zennotec.analytics.core.factory.assemble;

import com.zennotec.analytics.HinaConfig;
import com.zennotec.analytics.HinaContext;
import com.zennotec.analytics.common.utils.LogUtils;
import com.zennotec.analytics.core.factory.HinaEvent;

import java.util.UUID;

/**
 * With sessions on, adds H_event_session_id; a session ends after the session timeout (seconds,
 * 30 minutes by default) without events.
 */
public class SessionPropertyAssemble extends BaseEventAssemble {
    private static final int DEFAULT_TIMEOUT_SECONDS = 30 * 60;
    /**
     * Shared by every event that passes this link. The id and last time live only in memory, so a
     * new instance starts a new session.
     */
    private String sessionId;
    private long lastEventTime;

    @Override
    public void process(HinaEvent event) {
        HinaConfig config = HinaContext.getInstance().getHinaConfig();
        if (config == null || !config.isEnableSession() || !event.isTrack()) return;
        // A timeout of 0 or less falls back to 1,800 seconds.
        int timeout = config.getEventSessionTimeout() > 0 ? config.getEventSessionTimeout() : DEFAULT_TIMEOUT_SECONDS;
        long now = event.getTime();
        // Uses the event's own time, not the clock. Example: with timeout 1,800 s and a last event
        // at t, an event at t+1,800,001 ms starts a new id, while one at t+1,800,000 ms keeps the
        // old id.
        if (sessionId == null || now - lastEventTime > timeout * 1000L) {
            sessionId = UUID.randomUUID().toString();
        }
        // Updated on every track event, so the timeout counts from the latest event, not from the
        // session's start.
        lastEventTime = now;
        try {
            event.getProperties().put("H_event_session_id", sessionId);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }
}
