/*
 * Turns activity lifecycle calls and view clicks into automatic events. A started-activity count
 * shared through AutoTrackDataManager marks the app foreground. When the count goes from zero to
 * one, H_AppStart is sent and a start time is stamped. When the count returns to zero, H_AppEnd is
 * sent with the elapsed duration and that time is cleared. Resume stores the current page's info,
 * so the end event can reuse the last page seen. Each kind of event is gated by enabled with its
 * own type number, and the counters are updated before that gate, so turning tracking off never
 * unbalances the count.
 */
package com.zennotec.analytics.autotrack;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zennotec.analytics.HinaCloudSDK;
import com.zennotec.analytics.HinaConfig;
import com.zennotec.analytics.HinaContext;
import com.zennotec.analytics.autotrack.utils.ActivityUtils;
import com.zennotec.analytics.autotrack.utils.PageInfoUtils;
import com.zennotec.analytics.common.utils.JsonUtils;
import com.zennotec.analytics.common.utils.LogUtils;
import com.zennotec.analytics.common.utils.TimeUtils;
import com.zennotec.analytics.sdk.R;

import org.json.JSONObject;

/**
 * The automatic events: app start and end, page views and clicks, each when the config's
 * auto-track type allows it.
 */
public class AutoTrackHelper {
    /**
     * Page info of the most recently resumed activity. H_AppEnd is built from a copy of it. It
     * starts empty, so an end event before any resume carries no page fields.
     */
    private JSONObject lastPage = new JSONObject();

    public AutoTrackHelper() {
        // a new process has no started activity
        AutoTrackDataManager.setStartActivityCount(0);
    }

    private static HinaConfig config() {
        return HinaContext.getInstance().getHinaConfig();
    }

    /**
     * True only when a config exists, the SDK is not disabled, auto-track is on and this type is
     * not ignored. The callers pass 1 for start, 2 for end, 4 for click and 8 for page view.
     */
    private static boolean enabled(int type) {
        HinaConfig config = config();
        return config != null && !config.isDisableSDK() && config.isAutoTrackEnabled() && !config.isAutoTrackEventTypeIgnored(type);
    }

    public void onActivityStarted(Activity activity) {
        int count = AutoTrackDataManager.getStartActivityCount();
        AutoTrackDataManager.setStartActivityCount(count + 1);
        // Only the first started activity counts as an app start. For example, count 0 becomes 1
        // and goes on, while count 2 becomes 3 and returns here.
        if (count > 0) return;
        long now = System.currentTimeMillis();
        boolean firstStart = AutoTrackDataManager.getIsFirstStart();
        // The start time is stamped even when start events are off, so a later H_AppEnd can still
        // measure its duration.
        AutoTrackDataManager.setAppStartTime(now);
        if (!enabled(1)) return;
        try {
            JSONObject properties = PageInfoUtils.getActivityPageInfo(activity);
            properties.put("H_is_first_time", firstStart);
            properties.put("event_time", now);
            AutoTrackDataManager.trackEvent("H_AppStart", properties);
            // This is reached only after the event is queued, so a start that fails above keeps
            // the next start marked as the first.
            AutoTrackDataManager.setIsFirstStart(false);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    public void onActivityResumed(Activity activity) {
        // Stored before the page-view gate, so H_AppEnd has page info even when page-view events
        // are off.
        lastPage = PageInfoUtils.getActivityPageInfo(activity);
        if (enabled(8) && !HinaCloudSDK.getInstance().isActivityAutoTrackAppViewScreenIgnored(activity.getClass())) {
            AutoTrackAppViewScreen.trackViewScreen(activity);
        }
    }

    public void onActivityStopped(Activity activity) {
        // Clamped at zero, so a stop without a matching start cannot push the count below zero.
        int count = Math.max(0, AutoTrackDataManager.getStartActivityCount() - 1);
        AutoTrackDataManager.setStartActivityCount(count);
        if (count > 0) return;
        long startTime = AutoTrackDataManager.getAppStartTime();
        // A start time of zero means no start was stamped or the end was already sent, so there is
        // nothing to measure.
        if (!enabled(2) || startTime <= 0) return;
        try {
            long now = System.currentTimeMillis();
            JSONObject properties = JsonUtils.cloneJsonObject(lastPage);
            // Going through the float's string form keeps, for example, 0.1f as 0.1 instead of the
            // widened double 0.10000000149011612.
            properties.put("event_duration", Double.parseDouble(Float.toString(TimeUtils.duration(startTime, now))));
            properties.put("event_time", now);
            AutoTrackDataManager.trackEvent("H_AppEnd", properties);
            // Clears the start time, so a second stop at count zero fails the check above and
            // sends no second end event.
            AutoTrackDataManager.setAppStartTime(0L);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /** H_AppClick for the view, unless it, its type or its activity is ignored. */
    public void trackViewClick(View view, JSONObject properties) {
        if (view == null || !enabled(4)) return;
        if ("1".equals(view.getTag(R.id.hina_cloud_tag_view_ignored))) return;
        // An ignored type matches the view's own class or any class it extends, and a match drops
        // the click.
        for (Class<?> type : HinaCloudSDK.getInstance().getIgnoredViewTypeList()) {
            if (type.isInstance(view)) return;
        }
        // The activity is resolved from the view's own context. When no activity is found, the
        // activity ignore check is skipped.
        Activity activity = ActivityUtils.getActivityOfView(view.getContext(), view);
        if (activity != null && HinaCloudSDK.getInstance().isActivityAutoTrackAppClickIgnored(activity.getClass())) return;
        try {
            // Without an activity, the event carries no page fields and no H_url.
            JSONObject event = activity != null ? PageInfoUtils.getActivityPageInfo(activity) : new JSONObject();
            if (activity != null) event.put("H_url", PageInfoUtils.getScreenUrl(activity));
            event.put("H_element_type", view.getClass().getCanonicalName());
            Object viewId = view.getTag(R.id.hina_cloud_tag_view_id);
            // The resource entry name of the view's id is used only when no explicit id tag is
            // set. If the lookup fails, the element id is left out.
            if (viewId == null && view.getId() != View.NO_ID) {
                try {
                    viewId = view.getResources().getResourceEntryName(view.getId());
                } catch (Exception ignored) {
                    viewId = null;
                }
            }
            if (viewId != null) event.put("H_element_id", viewId);
            if (view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText())) {
                event.put("H_element_content", ((TextView) view).getText().toString());
            }
            Object tagged = view.getTag(R.id.hina_cloud_tag_view_properties);
            // The view's tagged properties are merged before the caller's properties. This order
            // matters whenever both set the same key.
            if (tagged instanceof JSONObject) JsonUtils.mergeJsonObject((JSONObject) tagged, event);
            JsonUtils.mergeJsonObject(properties, event);
            AutoTrackDataManager.trackEvent("H_AppClick", event);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }
}
