/*
 * Gives H_AppStart and H_AppEnd events an H_time Date, taken from a caller-supplied event_time
 * when it passes a floor check and from the current clock otherwise; event_time is removed either
 * way.
 */
package com.zennotec.analytics.core.factory.assemble;

import com.zennotec.analytics.common.utils.LogUtils;
import com.zennotec.analytics.core.factory.HinaEvent;

import java.util.Date;

import org.json.JSONObject;

public class EventTimeAssemble extends BaseEventAssemble {
    @Override
    public void process(HinaEvent event) {
        try {
            if ("H_AppStart".equals(event.getEventName()) || "H_AppEnd".equals(event.getEventName())) {
                JSONObject properties = event.getProperties();
                long now = System.currentTimeMillis();
                if (properties != null) {
                    if ("H_AppEnd".equals(event.getEventName())) {
                        // optLong yields 0 when event_time is absent, so the clock is used; an end
                        // time must exceed 2000 and a start time 0, so 1500 counts for a start
                        // event but not for an end event.
                        long appEndEventTime = properties.optLong("event_time");
                        if ((appEndEventTime > 2000)) {
                            now = appEndEventTime;
                        }
                        properties.remove("event_time");
                    } else if ("H_AppStart".equals(event.getEventName())) {
                        long appStartEventTime = properties.optLong("event_time");
                        if ((appStartEventTime > 0)) {
                            now = appStartEventTime;
                        }
                        properties.remove("event_time");
                    }
                    properties.put("H_time", new Date(now));
                }
            }
        } catch (Exception ex) {
            LogUtils.printStackTrace(ex);
        }
    }
}
