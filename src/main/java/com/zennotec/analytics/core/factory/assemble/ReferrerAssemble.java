/*
 * Adds the referrer title held by HinaLibManager as H_referrer_title to track-type events whose
 * H_lib is Android.
 */
package com.zennotec.analytics.core.factory.assemble;

import com.zennotec.analytics.common.install.HinaLibManager;
import com.zennotec.analytics.common.utils.LogUtils;
import com.zennotec.analytics.core.factory.HinaEvent;

public class ReferrerAssemble extends BaseEventAssemble {
    @Override
    public void process(HinaEvent event) {
        try {
            if (event.isTrack() && event.getProperties() != null) {
                if ("Android".equals(event.getProperties().optString("H_lib"))) {
                    String referrerTitle = HinaLibManager.getInstance().getReferrerTitle();
                    // A null title, a value the caller already set, or an event without properties
                    // leaves the properties unchanged.
                    if (referrerTitle != null) {
                        if (!event.getProperties().has("H_referrer_title")) {
                            event.getProperties().put("H_referrer_title", referrerTitle);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }
}
