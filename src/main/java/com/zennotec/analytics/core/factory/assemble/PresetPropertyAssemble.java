/*
 * Merges the context's preset properties into track events only, keeping any value the event
 * already has.
 */
package com.zennotec.analytics.core.factory.assemble;

import com.zennotec.analytics.HinaContext;
import com.zennotec.analytics.common.utils.JsonUtils;
import com.zennotec.analytics.core.factory.HinaEvent;

/**
 * Adds the preset properties (device, app, network) to track events, under the event's own.
 */
public class PresetPropertyAssemble extends BaseEventAssemble {
    @Override
    public void process(HinaEvent event) {
        if (event.isTrack()) {
            // A key the caller already set keeps the caller's value; presets the event lacks are
            // added.
            JsonUtils.mergeDistinctProperty(HinaContext.getInstance().getPresetProperties(), event.getProperties());
        }
    }
}
