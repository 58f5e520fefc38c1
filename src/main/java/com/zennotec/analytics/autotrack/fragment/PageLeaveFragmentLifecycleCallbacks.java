/*
 * Keeps two things for each resumed fragment object: its page properties and an elapsedRealtime
 * stamp taken at resume. Pause removes both and records the leave. When its uncaughtException is
 * called, it flushes every fragment still resumed, so open pages are still recorded. Durations use
 * the monotonic since-boot clock, so changes to the wall clock do not distort them.
 */
package com.zennotec.analytics.autotrack.fragment;

import android.app.Activity;
import android.os.SystemClock;

import com.zennotec.analytics.autotrack.aop.FragmentHookAop;
import com.zennotec.analytics.autotrack.utils.PageInfoUtils;
import com.zennotec.analytics.common.utils.LogUtils;
import com.zennotec.analytics.common.utils.TimeUtils;
import com.zennotec.analytics.core.exception.ItemExceptionHandler;
import com.zennotec.analytics.core.factory.HinaEventFactory;
import com.zennotec.analytics.core.task.HinaEventTaskManager;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * H_AppPageLeave for fragments: the time from a fragment's resume to its pause, or to a crash.
 */
public class PageLeaveFragmentLifecycleCallbacks implements FragmentHookAop.FragmentLifecycleCallbacks, ItemExceptionHandler {
    /**
     * Both maps are keyed by the fragment instance. An entry exists from resume until pause or a
     * crash flush.
     */
    private final Map<Object, JSONObject> resumed = new ConcurrentHashMap<>();
    private final Map<Object, Long> resumeTimes = new ConcurrentHashMap<>();

    @Override
    public void onFragmentResumed(Object fragment) {
        try {
            JSONObject page = new JSONObject();
            String name = fragment.getClass().getCanonicalName();
            // getActivity is looked up by reflection because fragments arrive as Object. A
            // fragment class without a public getActivity throws here, and that resume is logged
            // and not tracked.
            Object activity = fragment.getClass().getMethod("getActivity").invoke(fragment);
            if (activity instanceof Activity) {
                page = PageInfoUtils.getActivityPageInfo((Activity) activity);
                // With an activity, the screen name is the activity's canonical name, a bar, then
                // the fragment's. For example, a.Main with a.Home gives a.Main|a.Home.
                name = activity.getClass().getCanonicalName() + "|" + name;
            }
            page.put("H_screen_name", name);
            page.put("H_url", PageInfoUtils.getScreenUrl(fragment));
            // Both entries are written only after the page is fully built, so a failure above
            // stores nothing for this fragment.
            resumed.put(fragment, page);
            resumeTimes.put(fragment, SystemClock.elapsedRealtime());
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    @Override
    public void onFragmentPaused(Object fragment) {
        // A pause with no recorded resume finds nothing and sends no event.
        JSONObject page = resumed.remove(fragment);
        Long since = resumeTimes.remove(fragment);
        if (page != null && since != null) trackPageLeave(page, since);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        for (Iterator<Object> fragments = resumed.keySet().iterator(); fragments.hasNext(); ) {
            Object fragment = fragments.next();
            Long since = resumeTimes.remove(fragment);
            // A fragment with no stored time gets the current time. That gives a near-zero
            // duration, which trackPageLeave drops.
            trackPageLeave(resumed.get(fragment), since == null ? SystemClock.elapsedRealtime() : since);
            // Removal goes through the iterator, which ConcurrentHashMap's key-set iterator
            // supports during iteration.
            fragments.remove();
        }
    }

    private void trackPageLeave(JSONObject page, long since) {
        try {
            float duration = TimeUtils.duration(since, SystemClock.elapsedRealtime());
            // Visits shorter than 0.05 in TimeUtils.duration's units are not sent.
            if (duration < 0.05) return;
            page.put("event_duration", duration);
            // Unlike the crash event, this one is created on a separate task, so the page object
            // is handed off and is not touched here again.
            HinaEventTaskManager.getInstance().runOnNewTask(
                    () -> HinaEventFactory.getInstance().newEvent("H_AppPageLeave", "track", page));
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }
}
