/*
 * Copies the SDK's current user and device ids onto every event, track or profile, at the moment
 * it passes this link.
 */
package com.zennotec.analytics.core.factory.assemble;

import com.zennotec.analytics.HinaCloudSDK;
import com.zennotec.analytics.core.factory.HinaEvent;

/**
 * Stamps the user id and the device id on the event.
 */
public class UserPropertyAssemble extends BaseEventAssemble {
    @Override
    public void process(HinaEvent event) {
        event.setUserUId(HinaCloudSDK.getInstance().getUserUId());
        event.setDeviceUId(HinaCloudSDK.getInstance().getDeviceUId());
    }
}
