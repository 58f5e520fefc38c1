/*
 * Static helpers for activities. One reads a display title and falls back to the manifest label.
 * The other walks a chain of contexts to find its activity. Both return null instead of throwing
 * when nothing is found.
 */
package com.zennotec.analytics.autotrack.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.view.View;

public class ActivityUtils {
    /** The activity's title, or else its label in the manifest. */
    public static String getActivityTitle(Activity activity) {
        if (activity == null) return null;
        CharSequence title = activity.getTitle();
        if (!TextUtils.isEmpty(title)) return title.toString();
        try {
            // A failed lookup, such as a component the package manager does not know, gives null
            // instead of an exception.
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            CharSequence label = info.loadLabel(activity.getPackageManager());
            return TextUtils.isEmpty(label) ? null : label.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The activity a view (or else a context) belongs to, unwrapping context wrappers. */
    public static Activity getActivityOfView(Context context, View view) {
        // The view's own context comes first, and the passed context is used only when the view is
        // null.
        Context current = view != null ? view.getContext() : context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) return (Activity) current;
            Context base = ((ContextWrapper) current).getBaseContext();
            // Stops on a wrapper whose base is itself, which would otherwise loop forever. A null
            // base also ends the loop, because null is not a ContextWrapper.
            if (base == current) break;
            current = base;
        }
        return null;
    }
}
