/*
 * A page implements this interface to supply extra JSON properties for its own page-view events.
 */
package com.zennotec.analytics;

import org.json.JSONObject;

/**
 * A page that adds its own properties to its page-view events.
 */
public interface IScreenAutoTracker {
    JSONObject getPageCustomProperties();
}
