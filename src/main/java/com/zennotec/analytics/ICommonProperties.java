/*
 * An interface with one method that returns the JSON properties meant for every event.
 */
package com.zennotec.analytics;

import org.json.JSONObject;

/**
 * Supplies the properties added to every event.
 */
public interface ICommonProperties {
    JSONObject getCommonProperties();
}
