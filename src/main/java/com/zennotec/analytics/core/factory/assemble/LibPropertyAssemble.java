/*
 * Ensures each event carries H_lib_method, defaulting to code, and an H_lib_detail string of four
 * ##-separated fields. A detail already present is replaced by one built from H_screen_name when
 * the event is an auto-track type that is enabled and not ignored; if the detail is still empty,
 * it is built from a stack frame.
 */
package com.zennotec.analytics.core.factory.assemble;

import android.text.TextUtils;

import com.zennotec.analytics.HinaContext;
import com.zennotec.analytics.common.utils.LogUtils;
import com.zennotec.analytics.core.factory.HinaEvent;

import org.json.JSONObject;

public class LibPropertyAssemble extends BaseEventAssemble {
    @Override
    public void process(HinaEvent event) {
        try {
            JSONObject properties = event.getProperties();
            // A null properties object is replaced by a new one, which setProperties stores on the
            // event at the end.
            if (properties == null) {
                properties = new JSONObject();
            }
            if (!properties.has("H_lib_method")) {
                properties.put("H_lib_method", "code");
            }

            String libDetail = null;
            if (properties.has("H_lib_detail")) {
                libDetail = properties.optString("H_lib_detail");
            }
            if (HinaContext.getInstance().getHinaConfig() != null &&
                    HinaContext.getInstance().getHinaConfig().isAutoTrackEnabled()) {
                int autoTrackEventTypeFromEventName = autoTrackEventTypeFromEventName(event.getEventName());
                if (autoTrackEventTypeFromEventName != 0) {
                    if (!HinaContext.getInstance().getHinaConfig()
                            .isAutoTrackEventTypeIgnored(autoTrackEventTypeFromEventName)) {
                        JSONObject data = event.getProperties();
                        if (data.has("H_screen_name")) {
                            String screenName = properties.getString("H_screen_name");
                            if (!TextUtils.isEmpty(screenName)) {
                                // Only the part before the first pipe is used: a screen name of
                                // MainActivity|Home gives MainActivity######, with the last three
                                // fields left empty.
                                String[] split = screenName.split("\\|");
                                if (split.length > 0) {
                                    libDetail = String.format("%s##%s##%s##%s", split[0], "", "", "");
                                }
                            }
                        }
                    }
                }


            }
            if (TextUtils.isEmpty(libDetail)) {
                StackTraceElement[] traces = new Exception().getStackTrace();
                if (traces.length > 1) {
                    // Element 0 is the frame that created the Exception, which is this process
                    // method, so the detail names LibPropertyAssemble.process with its file and
                    // line.
                    final StackTraceElement caller = traces[0];
                    libDetail = String.format("%s##%s##%s##%s",
                            caller.getClassName(), caller.getMethodName(),
                            caller.getFileName(), caller.getLineNumber());
                }
            }

            if (!TextUtils.isEmpty(libDetail)) {
                properties.put("H_lib_detail", libDetail);
            }
            event.setProperties(properties);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }


    /**
     * Maps the four app event names to 1, 2, 4 and 8; any other or empty name gives 0, which skips
     * the screen-name detail.
     */
    static int autoTrackEventTypeFromEventName(String eventName) {
        if (TextUtils.isEmpty(eventName)) {
            return 0;
        }
        switch (eventName) {
            case "H_AppStart":
                return 1;
            case "H_AppEnd":
                return 2;
            case "H_AppClick":
                return 4;
            case "H_AppViewScreen":
                return 8;
            default:
                return 0;
        }
    }


}
