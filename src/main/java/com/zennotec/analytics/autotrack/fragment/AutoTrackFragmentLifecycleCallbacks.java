/*
 * On each woven fragment resume, records the fragment's class name as the foreground fragment's
 * screen name. It then sends a page view only if HinaCloudSDK's check passes for that class. Pause
 * does nothing here.
 */
package com.zennotec.analytics.autotrack.fragment;

import com.zennotec.analytics.HinaCloudSDK;
import com.zennotec.analytics.autotrack.AutoTrackAppViewScreen;
import com.zennotec.analytics.autotrack.AutoTrackHelper;
import com.zennotec.analytics.autotrack.aop.FragmentHookAop;
import com.zennotec.analytics.autotrack.utils.ForegroundPageUtils;

/**
 * Page views of fragments, when fragment page views are on and the fragment is not ignored.
 */
public class AutoTrackFragmentLifecycleCallbacks implements FragmentHookAop.FragmentLifecycleCallbacks {
    /** The helper AutoTrackLib hands in; fragment page views need nothing of it. */
    public AutoTrackFragmentLifecycleCallbacks(AutoTrackHelper helper) {
    }

    @Override
    public void onFragmentResumed(Object fragment) {
        // Set before the check, so the screen name is recorded even for fragments that are ignored
        // or when fragment page views are off.
        ForegroundPageUtils.getInstance().setFragmentScreenName(fragment, fragment.getClass().getCanonicalName());
        if (HinaCloudSDK.getInstance().isFragmentAutoTrackAppViewScreen(fragment.getClass())) {
            AutoTrackAppViewScreen.trackViewScreen(fragment);
        }
    }

    @Override
    public void onFragmentPaused(Object fragment) {
    }
}
