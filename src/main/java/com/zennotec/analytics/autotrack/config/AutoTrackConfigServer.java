/*
 * Holds the ignore and enable sets for activities, fragments and view types behind one entry point
 * that is chosen by a string name. Queries and changes return a Boolean, the view-type query
 * returns a list copy, and unknown names return null. The sets are copy-on-write, so reads made
 * while tracking pages need no locking while other threads change them. Fragment page views also
 * depend on a flag that only its own operation turns on.
 */
package com.zennotec.analytics.autotrack.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The auto-track ignore lists; handle runs one operation, named by its first argument.
 */
public class AutoTrackConfigServer {
    private final Set<Class<?>> ignoredActivities = new CopyOnWriteArraySet<>();
    private final Set<Class<?>> ignoredFragments = new CopyOnWriteArraySet<>();
    private final Set<Class<?>> enabledFragments = new CopyOnWriteArraySet<>();
    private final Set<Class<?>> ignoredViewTypes = new CopyOnWriteArraySet<>();
    /**
     * Starts false and is set true only by the trackFragmentAppViewScreen operation, and nothing
     * here clears it. Until it is set, no fragment qualifies for a page view.
     */
    private volatile boolean trackFragmentAppViewScreen;

    @SuppressWarnings("unchecked")
    public Object handle(Object... args) {
        // The first argument must be the operation name. A non-String throws ClassCastException,
        // and a null name throws NullPointerException at the switch.
        String operation = (String) args[0];
        Object argument = args.length > 1 ? args[1] : null;
        // The Class and Collection arguments are pulled out up front. An argument of the wrong
        // kind leaves them null, so the guarded cases below answer false.
        Class<?> type = argument instanceof Class ? (Class<?>) argument : null;
        Collection<Class<?>> types = argument instanceof Collection ? (Collection<Class<?>>) argument : null;
        switch (operation) {
            case "isActivityAutoTrackAppViewScreenIgnored":
            case "isActivityAutoTrackAppClickIgnored":
                // The click and page-view queries read the same ignore set, so ignoring an
                // activity stops both kinds of event.
                return type != null && ignoredActivities.contains(type);
            case "isFragmentAutoTrackAppViewScreen":
                // An empty enabled set lets every fragment that is not ignored qualify. Once any
                // fragment is enabled, only enabled ones do. For example, with enabled={A},
                // fragment B is rejected, and an ignored A is rejected too.
                return trackFragmentAppViewScreen && type != null && !ignoredFragments.contains(type)
                        && (enabledFragments.isEmpty() || enabledFragments.contains(type));
            case "isTrackFragmentAppViewScreenEnabled":
                return trackFragmentAppViewScreen;
            case "trackFragmentAppViewScreen":
                trackFragmentAppViewScreen = true;
                return true;
            case "enableAutoTrackFragment":
                // The add and remove cases return the set's own result, so adding a class that is
                // already present returns false.
                return type != null && enabledFragments.add(type);
            case "enableAutoTrackFragments":
                return types != null && enabledFragments.addAll(types);
            case "ignoreAutoTrackActivity":
                return type != null && ignoredActivities.add(type);
            case "ignoreAutoTrackActivities":
                return types != null && ignoredActivities.addAll(types);
            case "resumeAutoTrackActivity":
                // A null type reaches remove unguarded and just returns false, because no null is
                // ever stored.
                return ignoredActivities.remove(type);
            case "resumeAutoTrackActivities":
                return types != null && ignoredActivities.removeAll(types);
            case "ignoreAutoTrackFragment":
                return type != null && ignoredFragments.add(type);
            case "ignoreAutoTrackFragments":
                return types != null && ignoredFragments.addAll(types);
            case "resumeIgnoredAutoTrackFragment":
                return ignoredFragments.remove(type);
            case "resumeIgnoredAutoTrackFragments":
                return types != null && ignoredFragments.removeAll(types);
            case "ignoreViewType":
                return type != null && ignoredViewTypes.add(type);
            case "getIgnoredViewTypeList":
                // A copy, so a caller iterating it is not affected by later ignoreViewType calls.
                List<Class<?>> list = new ArrayList<>(ignoredViewTypes);
                return list;
            default:
                // Unknown operation names return null instead of a Boolean.
                return null;
        }
    }
}
