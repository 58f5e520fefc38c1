/*
 * Detects when the whole app moves between foreground and background by counting activities that
 * have been started but not yet stopped. The event timer manager is then told to resume or pause
 * timed events. The counter goes up in onActivityStarted and down in onActivityStopped, and only a
 * pass through zero triggers a callback.
 */
package com.zennotec.analytics.core.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zennotec.analytics.common.utils.LogUtils;
import com.zennotec.analytics.core.timer.EventTimerManager;

public class AppActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {

    // it determines the running state of the application
    private int mActivityCount = 0;

    public AppActivityLifecycleCallback() {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The check comes before the increment, so only the first started activity triggers
        // foreground: going from 0 to 1 calls onForeground, while going from 1 to 2 does not.
        if (mActivityCount == 0) {
            onForeground();
        }
        mActivityCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The decrement comes first, so only the last stop, taking the count from 1 to 0, signals
        // background. Android starts the incoming activity before stopping the outgoing one, so
        // switching screens never drops the count to zero.
        mActivityCount--;
        if (mActivityCount == 0) {
            onBackground();
        }
    }

    private void onForeground() {
        // Timer errors are logged and swallowed so they never escape into the framework's
        // lifecycle dispatch.
        try {
            // The application enters the foreground and start counting event duration
            EventTimerManager.getInstance().appBecomeActive();
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    private void onBackground() {
        try {
            // The application enters the background and pause counting event duration
            EventTimerManager.getInstance().appEnterBackground();
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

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
