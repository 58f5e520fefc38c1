/*
 * Builds and sends the H_AppViewScreen event, either from a caller-supplied URL and property
 * object or from an Activity or Fragment whose URL, screen name and title are derived from the
 * object itself. Both public entry points return silently unless a config exists and screen
 * auto-tracking is enabled, then assemble a JSONObject and pass it to trackViewScreenEvent. That
 * method stores the current URL and title in ReferrerDataUtils, reads the referrer URL and title
 * back, adds them, and queues the event through AutoTrackDataManager. Fragment checks use
 * reflection across three Fragment class families, so none of them is needed at compile time.
 */
package com.zennotec.analytics.autotrack;

import android.app.Activity;
import android.text.TextUtils;

import com.zennotec.analytics.HinaContext;
import com.zennotec.analytics.IScreenAutoTracker;
import com.zennotec.analytics.autotrack.utils.ActivityUtils;
import com.zennotec.analytics.autotrack.utils.PageInfoUtils;
import com.zennotec.analytics.autotrack.utils.ReferrerDataUtils;
import com.zennotec.analytics.common.utils.JsonUtils;
import com.zennotec.analytics.common.utils.LogUtils;
import com.zennotec.analytics.common.utils.TimeUtils;

import org.json.JSONObject;

/**
 * App 界面浏览事件
 */
public class AutoTrackAppViewScreen {

    /**
     * 统计 App 界面浏览事件
     *
     * @param url       页面 Url
     * @param pageProps 页面属性
     */
    public static void trackViewScreen(String url, JSONObject pageProps) {
        if (HinaContext.getInstance().getHinaConfig() == null) {
            return;
        }
        if (!HinaContext.getInstance().getHinaConfig().isAutoTrackAppScreen()) {
            return;
        }
        try {
            // At least one input is required; an empty url with null props produces nothing, but
            // an empty props object with no url still sends an event.
            if (TextUtils.isEmpty(url) && pageProps == null) {
                return;
            }

            JSONObject properties = new JSONObject();
            //页面自定义属性
            if (pageProps != null) {
                JsonUtils.mergeJsonObject(pageProps, properties);
            }

            //页面 Url
            if (!properties.has("H_url") && !TextUtils.isEmpty(url)) {
                properties.put("H_url", url);
            }
            trackViewScreenEvent(properties);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * 统计 App 界面浏览事件
     *
     * @param page Activity 或者 Fragment
     */
    public static void trackViewScreen(Object page) {
        if (page == null) {
            return;
        }

        if (HinaContext.getInstance().getHinaConfig() == null) {
            return;
        }
        if (!HinaContext.getInstance().getHinaConfig().isAutoTrackAppScreen()) {
            return;
        }

        try {
            JSONObject properties = new JSONObject();
            //页面自定义属性
            if (page instanceof IScreenAutoTracker) {
                // Custom properties go in first, so they can pre-empt the derived screen name and
                // title below, but not the URL.
                JSONObject pageCustomProperties = ((IScreenAutoTracker) page).getPageCustomProperties();
                JsonUtils.mergeJsonObject(pageCustomProperties, properties);
            }

            //页面 Url
            String screenUrl = PageInfoUtils.getScreenUrl(page);
            // Unlike the url/props overload, a non-empty derived URL overwrites any H_url from the
            // custom properties.
            if (!TextUtils.isEmpty(screenUrl)) {
                properties.put("H_url", screenUrl);
            }

            //界面名称
            if (!properties.has("H_screen_name")) {
                // For a fragment, the name joins host and fragment, e.g. com.a.HomeFragment inside
                // com.a.MainActivity gives "com.a.MainActivity|com.a.HomeFragment".
                String screenName = getScreenName(page);
                if (!TextUtils.isEmpty(screenName)) {
                    properties.put("H_screen_name", screenName);
                }
            }

            //界面 Title
            if (!properties.has("H_title")) {
                String screenTitle = getScreenTitle(page);
                if (!TextUtils.isEmpty(screenTitle)) {
                    properties.put("H_title", screenTitle);
                }
            }

            trackViewScreenEvent(properties);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    private static void trackViewScreenEvent(JSONObject properties) {
        try {
            //Url
            if (properties.has("H_url")) {
                ReferrerDataUtils.setCurrentScreenUrl(properties.optString("H_url"));
            } else {
                ReferrerDataUtils.setCurrentScreenUrl(null);
            }

            //上级界面地址
            String referrerUrl = ReferrerDataUtils.getReferrerUrl();
            if (referrerUrl != null) {
                properties.put("H_referrer", referrerUrl);
            }
            //当前页面标题
            if (properties.has("H_title")) {
                ReferrerDataUtils.setCurrentScreenTitle(properties.getString("H_title"));
            } else {
                ReferrerDataUtils.setCurrentScreenTitle(null);
            }
            //上个界面标题
            String referrerTitle = ReferrerDataUtils.getReferrerTitle();
            if (referrerTitle != null) {
                properties.put("H_referrer_title", referrerTitle);
            }

            // trackEvent tags the properties with H_lib_method and runs event creation on a
            // separate task.
            AutoTrackDataManager.trackEvent("H_AppViewScreen", properties);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * 获取 App 界面名称
     */
    private static String getScreenName(Object page) {
        // getCanonicalName returns null for anonymous and local classes; the caller then skips
        // H_screen_name because of its isEmpty check.
        String activityName = page.getClass().getCanonicalName();
        if (isFragment(page)) {
            Activity activity = getActivity(page);
            if (activity != null) {
                activityName = String.format(TimeUtils.SDK_LOCALE, "%s|%s", activity.getClass().getCanonicalName(), activityName);
            }
        }
        return activityName;
    }

    /**
     * 获取界面 Title
     */
    private static String getScreenTitle(Object page) {
        String screenTitle = null;
        // A fragment has no title of its own here: the hosting Activity's title is used, and a
        // detached fragment yields null.
        Activity activity = getActivity(page);
        if (activity != null) {
            screenTitle = ActivityUtils.getActivityTitle(activity);
        }
        return screenTitle;
    }

    /**
     * 获取 Activity 对象
     */
    private static Activity getActivity(Object object) {
        Activity activity = null;
        if (object instanceof Activity) {
            activity = (Activity) object;
        } else if (isFragment(object)) {
            try {
                // getActivity is called reflectively so any of the three Fragment types works; any
                // reflection failure leaves activity null.
                activity = (Activity) object.getClass().getMethod("getActivity").invoke(object);
            } catch (Exception ex) {
                //ignored
            }
        }
        return activity;
    }

    /**
     * 是否是 Fragment
     */
    private static boolean isFragment(Object object) {
        // Classes are looked up on every call; a class absent from the app leaves its variable
        // null and that family is skipped.
        Class fragmentX = null;
        try {
            fragmentX = Class.forName("androidx.fragment.app.Fragment");
        } catch (Exception e) {
            //ignored
        }
        Class fragment = null;
        try {
            fragment = Class.forName("android.app.Fragment");
        } catch (Exception e) {
            //ignored
        }
        Class supportFragment = null;
        try {
            supportFragment = Class.forName("android.support.v4.app.Fragment");
        } catch (Exception e) {
            //ignored
        }

        // True if the object is an instance of any Fragment class that could be loaded.
        return (fragmentX != null && fragmentX.isInstance(object)) || (fragment != null && fragment.isInstance(object)) || (supportFragment != null && supportFragment.isInstance(object));
    }
}
