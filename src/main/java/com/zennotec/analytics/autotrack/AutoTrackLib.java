/*
 * Plugs auto-tracking into the SDK as an IHinaLib module. init builds a shared helper and a config
 * server, registers activity lifecycle callbacks with the Application and fragment callbacks
 * through FragmentHookAop, and, depending on config, installs the crash handler and page-leave
 * tracking. invokeModuleFunction then routes string commands from the SDK to screen tracking,
 * click tracking, the config server or the referrer title.
 */
package com.zennotec.analytics.autotrack;

import android.app.Application;
import android.view.View;

import com.zennotec.analytics.HinaContext;
import com.zennotec.analytics.autotrack.activity.AutoTrackActivityLifecycleCallbacks;
import com.zennotec.analytics.autotrack.activity.ForegroundActivityLifecycleCallbacks;
import com.zennotec.analytics.autotrack.activity.PageLeaveActivityLifecycleCallbacks;
import com.zennotec.analytics.autotrack.aop.FragmentHookAop;
import com.zennotec.analytics.autotrack.config.AutoTrackConfigServer;
import com.zennotec.analytics.autotrack.fragment.AutoTrackFragmentLifecycleCallbacks;
import com.zennotec.analytics.autotrack.fragment.PageLeaveFragmentLifecycleCallbacks;
import com.zennotec.analytics.autotrack.utils.ReferrerDataUtils;
import com.zennotec.analytics.common.install.IHinaLib;

import org.json.JSONObject;

public class AutoTrackLib implements IHinaLib {
    /**
     * Shared by the activity and fragment auto-track callbacks and by track_view_click; null until
     * init runs.
     */
    AutoTrackHelper mAutoTrackHelper;
    AutoTrackConfigServer mAutoTrackConfigServer;

    @Override
    public void init() {
        mAutoTrackHelper = new AutoTrackHelper();
        mAutoTrackConfigServer = new AutoTrackConfigServer();

        ((Application) HinaContext.getInstance().getContext())
                .registerActivityLifecycleCallbacks(new ForegroundActivityLifecycleCallbacks());

        ((Application) HinaContext.getInstance().getContext())
                .registerActivityLifecycleCallbacks(new AutoTrackActivityLifecycleCallbacks(mAutoTrackHelper));

        FragmentHookAop.registerFragmentLifecycleCallbacks(new AutoTrackFragmentLifecycleCallbacks(mAutoTrackHelper));
        // The crash handler is installed only when crash tracking is enabled in config.
        if (HinaContext.getInstance().getHinaConfig() != null
                && HinaContext.getInstance().getHinaConfig().isTrackAppCrashEnable()) {
            AutoTrackExceptionHandler.install();
        }

        if (HinaContext.getInstance().getHinaConfig() != null &&
                HinaContext.getInstance().getHinaConfig().isTrackPageLeaveEnable()) {
            // Page-leave callbacks are also registered as exception listeners so pages still open
            // can be reported from AutoTrackExceptionHandler.
            PageLeaveActivityLifecycleCallbacks pageLeaveActivityCallbacks = new PageLeaveActivityLifecycleCallbacks();
            ((Application) HinaContext.getInstance().getContext()).
                    registerActivityLifecycleCallbacks(pageLeaveActivityCallbacks);
            AutoTrackExceptionHandler.addExceptionListener(pageLeaveActivityCallbacks);

            // Fragment page-leave tracking needs both the page-leave flag and this fragment flag.
            if (HinaContext.getInstance().getHinaConfig().isTrackFragmentPageLeaveEnable()) {
                PageLeaveFragmentLifecycleCallbacks pageLeaveFragmentCallbacks = new PageLeaveFragmentLifecycleCallbacks();
                FragmentHookAop.registerFragmentLifecycleCallbacks(pageLeaveFragmentCallbacks);
                AutoTrackExceptionHandler.addExceptionListener(pageLeaveFragmentCallbacks);
            }
        }
    }

    @Override
    public String getLibName() {
        return "lib_auto_track";
    }

    @Override
    public String getLibDesc() {
        return "自动埋点库";
    }

    @Override
    public <T> T invokeModuleFunction(String function, Object... args) {
        switch (function) {
            case "track_view_screen":
                // Argument count picks the overload: one argument is a page object, otherwise
                // args[0] is a URL string and args[1] a JSONObject.
                if (args.length == 1) {
                    AutoTrackAppViewScreen.trackViewScreen(args[0]);
                } else {
                    AutoTrackAppViewScreen.trackViewScreen((String) args[0], (JSONObject) args[1]);
                }
                break;
            case "track_view_click":
                JSONObject props = null;
                // Click properties are optional; a single View argument tracks the click with null
                // properties.
                if (args.length > 1) {
                    props = (JSONObject) args[1];
                }
                mAutoTrackHelper.trackViewClick((View) args[0], props);
                break;
            case "auto_track_config":
                // Unchecked cast: the caller's type parameter must match what handle returns.
                return (T) mAutoTrackConfigServer.handle(args);
            case "get_referrer_title":
                return (T) ReferrerDataUtils.getReferrerTitle();
        }
        // Tracking commands and unknown function names all return null.
        return null;
    }

    @Override
    public void onSdkDisabled() {
        // Disabling the SDK resets the stored app start time to 0, which is also getAppStartTime's
        // default.
        AutoTrackDataManager.setAppStartTime(0L);
    }
}
