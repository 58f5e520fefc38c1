/*
 * Forwards activity create, resume and pause to the ForegroundPageUtils singleton, so it learns
 * which activity is in front as things change. Start, stop, state saving and destroy are ignored.
 * Because pause is forwarded along with resume, the singleton sees both ends of each activity's
 * time in front.
 */
package com.zennotec.analytics.autotrack.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zennotec.analytics.autotrack.utils.ForegroundPageUtils;

/**
 * Keeps ForegroundPageUtils on the activity in the foreground.
 */
public class ForegroundActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The saved state is passed through as is, and it is null when the activity is created
        // fresh.
        ForegroundPageUtils.getInstance().onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ForegroundPageUtils.getInstance().onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ForegroundPageUtils.getInstance().onActivityPaused(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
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
}
