/*
 * Builds page properties from an Android activity: the screen name comes from the class's
 * canonical name and, when it has one, the title comes from ActivityUtils. getScreenUrl gives that
 * same class name for any page object.
 */
package com.zennotec.analytics.autotrack.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.zennotec.analytics.common.utils.LogUtils;

import org.json.JSONObject;

public class PageInfoUtils {
    /** H_screen_name and H_title of the activity. */
    public static JSONObject getActivityPageInfo(Activity activity) {
        // A fresh object is made on each call, so callers may add to it. If a step fails, the
        // properties gathered so far are still returned.
        JSONObject properties = new JSONObject();
        try {
            properties.put("H_screen_name", activity.getClass().getCanonicalName());
            String title = ActivityUtils.getActivityTitle(activity);
            if (!TextUtils.isEmpty(title)) properties.put("H_title", title);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
        return properties;
    }

    /** The page's URL: the canonical name of its class. */
    public static String getScreenUrl(Object page) {
        // Anonymous or local classes have no canonical name, so they give null here too.
        return page == null ? null : page.getClass().getCanonicalName();
    }
}
