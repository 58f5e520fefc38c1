/*
 * Gives an event without properties an empty object, so later links can add properties without a
 * null check.
 */
package com.zennotec.analytics.core.factory.assemble;

import com.zennotec.analytics.core.factory.HinaEvent;

import org.json.JSONObject;

/**
 * The head of the chain: every event has properties.
 */
public class DefaultPropertiesAssemble extends BaseEventAssemble {
    @Override
    public void process(HinaEvent event) {
        if (event.getProperties() == null) event.setProperties(new JSONObject());
    }
}
