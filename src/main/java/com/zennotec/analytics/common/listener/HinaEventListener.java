/*
 * Callback interface that receives each track event as a JSON object.
 */
package com.zennotec.analytics.common.listener;

import org.json.JSONObject;

/**
 * Sees every track event as it is stored.
 */
public interface HinaEventListener {
    void trackEvent(JSONObject event);
}
