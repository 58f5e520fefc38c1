/*
 * Emits H_AppPageLeave events carrying how long each Activity stayed resumed. On resume, unless
 * the class is in the configured ignore list, it snapshots page info, URL, referrer and an
 * elapsedRealtime start into a map keyed by the Activity's hashCode. On pause it rebuilds page
 * info, reattaches the stored start time and referrer, computes the duration, queues the event and
 * drops the entry. As an ItemExceptionHandler it flushes every entry still in the map when an
 * uncaught exception arrives, so pages open during a crash are still reported.
 */
package com.zennotec.analytics.autotrack.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zennotec.analytics.HinaCloudSDK;
import com.zennotec.analytics.HinaContext;
import com.zennotec.analytics.autotrack.utils.PageInfoUtils;
import com.zennotec.analytics.autotrack.utils.ReferrerDataUtils;
import com.zennotec.analytics.common.utils.LogUtils;
import com.zennotec.analytics.common.utils.TimeUtils;
import com.zennotec.analytics.core.exception.ItemExceptionHandler;
import com.zennotec.analytics.core.factory.HinaEventFactory;
import com.zennotec.analytics.core.task.HinaEventTaskManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PageLeaveActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks, ItemExceptionHandler {

    /**
     * 页面开始时间
     */
    private static final String START_TIME = "hn_start_time";
    /**
     * An entry exists only between resume and pause or a crash flush; its value holds the page
     * properties plus the start time under START_TIME.
     */
    private final HashMap<Integer, JSONObject> mResumedActivities = new HashMap<>();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!ignorePage(activity)) {
            trackActivityStart(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            int activityHashCode = activity.hashCode();
            // A pause with no recorded resume, such as an ignored class or a failed snapshot,
            // sends nothing.
            if (!mResumedActivities.containsKey(activityHashCode)) {
                return;
            }

            JSONObject properties = mResumedActivities.get(activityHashCode);
            // Referrer and start time come from the resume-time snapshot, while page info and URL
            // are read fresh at pause.
            String referrer = properties == null ? "" : properties.optString("H_referrer");
            long resumeTime = properties == null ? 0 : properties.optLong(START_TIME);

            JSONObject pageInfo = PageInfoUtils.getActivityPageInfo(activity);
            pageInfo.put(START_TIME, resumeTime);
            pageInfo.put("H_url", PageInfoUtils.getScreenUrl(activity));
            if (!TextUtils.isEmpty(referrer)) {
                pageInfo.put("H_referrer", referrer);
            }

            trackAppPageLeave(pageInfo);
            // Removal happens only after tracking; if an exception is thrown earlier, the entry
            // stays in the map.
            mResumedActivities.remove(activityHashCode);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            // The iterator's own remove is used so entries can be dropped while looping without a
            // ConcurrentModificationException; null values are skipped and left in place.
            Iterator<Integer> iterator = mResumedActivities.keySet().iterator();
            while (iterator.hasNext()) {
                int activityHashCode = iterator.next();
                JSONObject properties = mResumedActivities.get(activityHashCode);
                if (properties == null) {
                    continue;
                }
                // The Activity object is not available here, so the resume-time snapshot is sent
                // as it was stored.
                trackAppPageLeave(properties);
                iterator.remove();
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    private void trackActivityStart(Activity activity) {
        try {
            JSONObject pageInfo = PageInfoUtils.getActivityPageInfo(activity);
            String currentUrl = PageInfoUtils.getScreenUrl(activity);
            pageInfo.put("H_url", currentUrl);

            // Only when this auto-track event type is ignored does this class set the current
            // screen URL itself, before the referrer is read.
            if (HinaCloudSDK.getInstance().isAutoTrackEventTypeIgnored(8)) {
                ReferrerDataUtils.setCurrentScreenUrl(currentUrl);
            }

            String referrerUrl = ReferrerDataUtils.getReferrerUrl();
            // A referrer already present in the page info is kept; the ReferrerDataUtils value
            // fills in only when it is absent.
            if (!pageInfo.has("H_referrer") && !TextUtils.isEmpty(referrerUrl)) {
                pageInfo.put("H_referrer", referrerUrl);
            }

            // elapsedRealtime is monotonic and unaffected by wall-clock changes, so durations stay
            // non-negative across clock adjustments.
            pageInfo.put(START_TIME, SystemClock.elapsedRealtime());
            mResumedActivities.put(activity.hashCode(), pageInfo);
        } catch (JSONException e) {
            LogUtils.printStackTrace(e);
        }
    }

    private void trackAppPageLeave(JSONObject properties) {
        try {
            // A missing start time reads as 0; the key is removed so the internal timestamp is not
            // sent with the event.
            final long resumeTime = properties.optLong(START_TIME);
            properties.remove(START_TIME);

            final Float duration = TimeUtils.duration(resumeTime, SystemClock.elapsedRealtime());
            // Durations below 0.05, in TimeUtils.duration's units, are dropped as too short to
            // report.
            if (duration < 0.05) {
                return;
            }

            properties.put("event_duration", duration);
            // Event creation runs on a separate task, which captures this same properties object.
            HinaEventTaskManager.getInstance().runOnNewTask(new Runnable() {
                @Override
                public void run() {
                    HinaEventFactory.getInstance().newEvent("H_AppPageLeave", "track", properties);
                }
            });
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    private boolean ignorePage(Object object) {
        List ignorePageLeave = null;
        if (HinaContext.getInstance().getHinaConfig() != null) {
            ignorePageLeave = HinaContext.getInstance().getHinaConfig().getIgnorePageLeave();
        }
        // Matching uses the exact runtime class, so subclasses of a listed class are not ignored;
        // a null or empty list ignores nothing.
        return ignorePageLeave != null && !ignorePageLeave.isEmpty() && ignorePageLeave.contains(object.getClass());
    }
}
