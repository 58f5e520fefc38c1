/*
 * A static registry that sends each fragment resume or pause to every registered callback, in the
 * order they were registered.
 */
package com.zennotec.analytics.autotrack.aop;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where the fragment lifecycle reaches auto-track: build-time weaving calls onFragmentResumed and
 * onFragmentPaused from each fragment's onResume and onPause, and they are handed to the
 * registered callbacks.
 */
public class FragmentHookAop {
    /** Receives the fragments' resume and pause; a fragment is any Fragment class. */
    public interface FragmentLifecycleCallbacks {
        void onFragmentResumed(Object fragment);

        void onFragmentPaused(Object fragment);
    }

    /**
     * Copy-on-write, so a callback can be registered during a dispatch, and that dispatch keeps
     * going over the list as it was. Duplicates are kept, so a callback registered twice is called
     * twice.
     */
    private static final List<FragmentLifecycleCallbacks> callbacks = new CopyOnWriteArrayList<>();

    public static void registerFragmentLifecycleCallbacks(FragmentLifecycleCallbacks callback) {
        callbacks.add(callback);
    }

    public static void onFragmentResumed(Object fragment) {
        // An exception from one callback stops delivery to the callbacks after it. It then
        // propagates into the hooked fragment method.
        for (FragmentLifecycleCallbacks callback : callbacks) callback.onFragmentResumed(fragment);
    }

    public static void onFragmentPaused(Object fragment) {
        for (FragmentLifecycleCallbacks callback : callbacks) callback.onFragmentPaused(fragment);
    }
}
