/*
 * Stamps track events with H_lib_plugin_version from the static plugin version in the SDK context.
 * Other events, or an unset version, are left alone.
 */
package com.zennotec.analytics.core.factory.assemble;

import android.text.TextUtils;

import com.zennotec.analytics.HinaContext;
import com.zennotec.analytics.common.utils.LogUtils;
import com.zennotec.analytics.core.factory.HinaEvent;

/**
 * Adds the version of the plugin the SDK runs in, when one is set.
 */
public class PluginPropertyAssemble extends BaseEventAssemble {
    @Override
    public void process(HinaEvent event) {
        if (!event.isTrack() || TextUtils.isEmpty(HinaContext.ANDROID_PLUGIN_VERSION)) return;
        try {
            // Needs non-null properties, which DefaultPropertiesAssemble provides when it runs
            // first.
            event.getProperties().put("H_lib_plugin_version", HinaContext.ANDROID_PLUGIN_VERSION);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }
}
