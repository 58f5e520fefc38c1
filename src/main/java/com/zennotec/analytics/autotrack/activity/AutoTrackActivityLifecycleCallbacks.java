/*
 * Registered as application activity callbacks, this class forwards only start, resume and stop to
 * one AutoTrackHelper. That helper's started-activity count relies on every start being paired
 * with a stop, so both must keep being forwarded. The other four callbacks do nothing.
 */
package com.zennotec.analytics.autotrack.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zennotec.analytics.autotrack.AutoTrackHelper;

/**
 * Hands the activities' start, resume and stop to the auto-track helper.
 */
public class AutoTrackActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * The one helper that receives every forwarded call. Its last-page state carries over from one
     * activity to the next.
     */
    private final AutoTrackHelper helper;

    public AutoTrackActivityLifecycleCallbacks(AutoTrackHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        helper.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        helper.onActivityResumed(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        helper.onActivityStopped(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
