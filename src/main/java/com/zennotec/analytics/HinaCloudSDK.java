/*
 * Analytics facade. A static init installs the storage, network, zip and encryption libs,
 * publishes the single instance, then installs auto-tracking, registers lifecycle tracking and
 * schedules uploads. Until then getInstance returns a do-nothing object. Most calls delegate
 * elsewhere: switches go to the shared config, and view rules and screen or click tracking go to
 * named auto-track functions. Events and profile changes go to the event factory, ids and the
 * first day to the key-value store, and uploads to the event consumer.
 */
package com.zennotec.analytics;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.zennotec.analytics.autotrack.AutoTrackLib;
import com.zennotec.analytics.common.encrypt.EncryptLib;
import com.zennotec.analytics.common.install.HinaLibManager;
import com.zennotec.analytics.common.net.NetLib;
import com.zennotec.analytics.common.store.StoreLib;
import com.zennotec.analytics.common.utils.AndroidIdUtils;
import com.zennotec.analytics.common.utils.EventDataUtils;
import com.zennotec.analytics.common.utils.LogUtils;
import com.zennotec.analytics.common.zip.ZipLib;
import com.zennotec.analytics.core.api.IHinaCloudCoreApi;
import com.zennotec.analytics.core.factory.HinaEventFactory;
import com.zennotec.analytics.core.lifecycle.AppActivityLifecycleCallback;
import com.zennotec.analytics.core.task.HinaEventConsume;
import com.zennotec.analytics.core.timer.EventTimer;
import com.zennotec.analytics.core.timer.EventTimerManager;
import com.zennotec.analytics.sdk.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The analytics SDK. init builds the one instance; before that getInstance gives a do-nothing
 * one.
 */
public class HinaCloudSDK implements IHinaCloudCoreApi {
    private static final String TAG = "HinaCloudSDK";
    private static final String KEY_USER_UID = "user_uid";
    private static final String KEY_DEVICE_UID = "device_uid";
    private static final String KEY_FIRST_DAY = "first_day";
    /**
     * Returned by getInstance until init sets instance, so callers never receive null.
     */
    private static final HinaCloudSDK EMPTY = new HinaCloudSDKEmptyImpl();
    /**
     * Volatile, so getInstance sees the object init published without taking the lock.
     */
    private static volatile HinaCloudSDK instance;

    /**
     * Package-private, so only init and the empty subclass in this package create instances.
     */
    HinaCloudSDK() {
    }

    public static HinaCloudSDK getInstance() {
        // Read once into a local, so the null check and the return see the same value.
        HinaCloudSDK sdk = instance;
        return sdk != null ? sdk : EMPTY;
    }

    /** Sets the SDK up once: its config, libs, lifecycle tracking and periodic upload. */
    public static synchronized void init(Context context, HinaConfig config) {
        // A second call returns at once, even when it passes a different config.
        if (instance != null) return;
        // Must come first, because the Application used below is taken from HinaContext.
        HinaContext.getInstance().initConfig(context, config);
        HinaLibManager.getInstance().install(new StoreLib(), new NetLib(), new ZipLib(), new EncryptLib());
        // Published between the two installs, so the auto-track lib is installed while getInstance
        // already returns the real SDK.
        instance = new HinaCloudSDK();
        HinaLibManager.getInstance().install(new AutoTrackLib());
        // The cast requires the context kept by HinaContext to be an Application; any other
        // Context throws ClassCastException here.
        Application application = (Application) HinaContext.getInstance().getContext();
        application.registerActivityLifecycleCallbacks(new AppActivityLifecycleCallback());
        HinaEventConsume.getInstance().flushSchedule();
        // A config that starts disabled still leaves the SDK built and the flush scheduled; the
        // libs are told through onSdkDisabled.
        if (config.isDisableSDK()) {
            HinaLibManager.getInstance().onSdkDisabled();
        }
        LogUtils.i(TAG, "init: " + config);
    }

    private static HinaConfig config() {
        return HinaContext.getInstance().getHinaConfig();
    }

    private static <T> T autoTrack(String function, Object... args) {
        // Calls a named function of the lib_auto_track module. The unchecked cast to T fails only
        // where the caller uses the result as the wrong type.
        return HinaLibManager.getInstance().invokeModuleFunction("lib_auto_track", function, args);
    }

    private static boolean autoTrackConfig(String operation, Object argument) {
        Object result = autoTrack("auto_track_config", operation, argument);
        // Anything but a Boolean true, including null, reads as false.
        return result instanceof Boolean && (Boolean) result;
    }

    // ---- auto-track switches and lists ----

    @Override
    public boolean isAutoTrackEnabled() {
        // These four switches read or write the shared config object directly.
        return config().isAutoTrackEnabled();
    }

    @Override
    public boolean isAutoTrackEventTypeIgnored(int eventType) {
        return config().isAutoTrackEventTypeIgnored(eventType);
    }

    @Override
    public void enableAutoTrackEventType(int eventType) {
        config().enableAutoTrackEventType(eventType);
    }

    @Override
    public void disableAutoTrackEventType(int eventType) {
        config().disableAutoTrackEventType(eventType);
    }

    public boolean isActivityAutoTrackAppViewScreenIgnored(Class<?> activity) {
        // Each rule below is one auto_track_config call with the rule name and its argument. The
        // setters ignore the Boolean it returns.
        return autoTrackConfig("isActivityAutoTrackAppViewScreenIgnored", activity);
    }

    public boolean isActivityAutoTrackAppClickIgnored(Class<?> activity) {
        return autoTrackConfig("isActivityAutoTrackAppClickIgnored", activity);
    }

    public boolean isFragmentAutoTrackAppViewScreen(Class<?> fragment) {
        return autoTrackConfig("isFragmentAutoTrackAppViewScreen", fragment);
    }

    public void enableAutoTrackFragment(Class<?> fragment) {
        autoTrackConfig("enableAutoTrackFragment", fragment);
    }

    public void enableAutoTrackFragments(List<Class<?>> fragmentsList) {
        autoTrackConfig("enableAutoTrackFragments", fragmentsList);
    }

    public void ignoreAutoTrackActivity(Class<?> activity) {
        autoTrackConfig("ignoreAutoTrackActivity", activity);
    }

    public void ignoreAutoTrackActivities(List<Class<?>> activitiesList) {
        autoTrackConfig("ignoreAutoTrackActivities", activitiesList);
    }

    public void resumeAutoTrackActivity(Class<?> activity) {
        autoTrackConfig("resumeAutoTrackActivity", activity);
    }

    public void resumeAutoTrackActivities(List<Class<?>> activitiesList) {
        autoTrackConfig("resumeAutoTrackActivities", activitiesList);
    }

    public void ignoreAutoTrackFragment(Class<?> fragment) {
        autoTrackConfig("ignoreAutoTrackFragment", fragment);
    }

    public void ignoreAutoTrackFragments(List<Class<?>> fragmentList) {
        autoTrackConfig("ignoreAutoTrackFragments", fragmentList);
    }

    public void resumeIgnoredAutoTrackFragment(Class<?> fragment) {
        autoTrackConfig("resumeIgnoredAutoTrackFragment", fragment);
    }

    public void resumeIgnoredAutoTrackFragments(List<Class<?>> fragmentsList) {
        autoTrackConfig("resumeIgnoredAutoTrackFragments", fragmentsList);
    }

    public boolean isTrackFragmentAppViewScreenEnabled() {
        // Passes null as the argument when the rule takes none.
        return autoTrackConfig("isTrackFragmentAppViewScreenEnabled", null);
    }

    public void trackFragmentAppViewScreen() {
        autoTrackConfig("trackFragmentAppViewScreen", null);
    }

    public List<Class<?>> getIgnoredViewTypeList() {
        // Skips the Boolean mapping, and a null answer becomes an immutable empty list.
        List<Class<?>> list = autoTrack("auto_track_config", "getIgnoredViewTypeList", null);
        return list != null ? list : Collections.emptyList();
    }

    public void ignoreViewType(Class<?> view) {
        autoTrackConfig("ignoreViewType", view);
    }

    public void ignoreView(View view) {
        ignoreView(view, true);
    }

    public void ignoreView(View view, boolean ignore) {
        // Stores "1" or "0" in a view tag, so passing false undoes an earlier ignore; a null view
        // is skipped.
        if (view != null) view.setTag(R.id.hina_cloud_tag_view_ignored, ignore ? "1" : "0");
    }

    public void setViewId(View view, String viewId) {
        // Null views and empty ids are skipped, so these calls never clear an id tag already set.
        if (view != null && !TextUtils.isEmpty(viewId)) view.setTag(R.id.hina_cloud_tag_view_id, viewId);
    }

    public void setViewId(Object object, String viewId) {
        // Dispatches on the runtime type; any other object is ignored.
        if (object instanceof View) setViewId((View) object, viewId);
        else if (object instanceof Dialog) setViewId((Dialog) object, viewId);
    }

    public void setViewId(Dialog dialog, String viewId) {
        // A dialog's id goes on its window's decor view; a dialog without a window is skipped.
        if (dialog != null && dialog.getWindow() != null) setViewId(dialog.getWindow().getDecorView(), viewId);
    }

    public void setViewProperties(View view, JSONObject properties) {
        if (view != null && properties != null) view.setTag(R.id.hina_cloud_tag_view_properties, properties);
    }

    public void setViewFragmentName(View view, String fragmentName) {
        if (view != null && !TextUtils.isEmpty(fragmentName)) {
            view.setTag(R.id.hina_cloud_tag_view_fragment_name2, fragmentName);
        }
    }

    public void setViewActivity(View view, Activity activity) {
        // The tag holds the activity by reference for as long as the view keeps the tag.
        if (view != null && activity != null) view.setTag(R.id.hina_cloud_tag_view_activity, activity);
    }

    @Override
    public void trackViewScreen(Object page) {
        // Screen and click tracking pass their arguments unchanged to the track_view_screen and
        // track_view_click functions.
        autoTrack("track_view_screen", page);
    }

    @Override
    public void trackViewScreen(Activity activity) {
        autoTrack("track_view_screen", activity);
    }

    public void trackViewScreen(String url, JSONObject properties) {
        autoTrack("track_view_screen", url, properties);
    }

    @Override
    public void trackViewAppClick(View view) {
        autoTrack("track_view_click", view);
    }

    @Override
    public void trackViewAppClick(View view, JSONObject properties) {
        autoTrack("track_view_click", view, properties);
    }

    // ---- events ----

    @Override
    public void registerCommonProperties(ICommonProperties commonPropertiesCallBack) {
        HinaContext.getInstance().setCommonPropertiesCallBack(commonPropertiesCallBack);
    }

    @Override
    public void track(String event) {
        // All track overloads end in track(event, type, properties); a plain event uses type
        // "track" and null properties.
        track(event, null);
    }

    @Override
    public void track(String event, JSONObject properties) {
        track(event, "track", properties);
    }

    @Override
    public void track(String event, String type, JSONObject properties) {
        HinaEventFactory.getInstance().newEvent(event, type, properties);
    }

    private void profile(String type, JSONObject properties) {
        // Profile operations are events with a null name whose type names the operation, so
        // userSet sends type "user_set".
        track(null, type, properties);
    }

    private static JSONObject single(String key, Object value) {
        JSONObject properties = new JSONObject();
        try {
            // A null key makes put throw, and a null value removes the key. Either way an empty
            // object comes back, so the caller still sends its event.
            properties.put(key, value);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
        return properties;
    }

    @Override
    public void trackTimerStart(String event) {
        // Measured from elapsedRealtime, which keeps counting in deep sleep and ignores changes to
        // the wall clock.
        EventTimerManager.getInstance().addEventTimer(event, new EventTimer(TimeUnit.SECONDS, SystemClock.elapsedRealtime()));
    }

    @Override
    public void trackTimerEnd(String event, JSONObject properties) {
        // The timer is removed here, so ending the same event twice sends the second event without
        // a duration.
        EventTimer timer = EventTimerManager.getInstance().removeTimer(event);
        // When the caller passes properties, that same object receives event_duration.
        JSONObject eventProperties = properties != null ? properties : new JSONObject();
        try {
            // seconds, to 3 decimals as the timer gives them
            if (timer != null) eventProperties.put("event_duration", Double.parseDouble(Float.toString(timer.duration())));
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
        // The event is tracked even when no timer was found.
        track(event, eventProperties);
    }

    @Override
    public void trackTimerPause(String event) {
        // Pause passes true and resume passes false for the same named timer.
        EventTimerManager.getInstance().updateTimerState(event, true);
    }

    @Override
    public void trackTimerResume(String event) {
        EventTimerManager.getInstance().updateTimerState(event, false);
    }

    @Override
    public void clearTrackTimer() {
        EventTimerManager.getInstance().clearTimers();
    }

    @Override
    public void userSet(JSONObject properties) {
        profile("user_set", properties);
    }

    @Override
    public void userSet(String propertyName, Object propertyValue) {
        // Single-property forms wrap the pair into a one-key object through single.
        userSet(single(propertyName, propertyValue));
    }

    @Override
    public void userSetOnce(JSONObject properties) {
        profile("user_setOnce", properties);
    }

    @Override
    public void userSetOnce(String propertyName, Object propertyValue) {
        userSetOnce(single(propertyName, propertyValue));
    }

    @Override
    public void userAdd(Map<String, ? extends Number> properties) {
        userAdd(new JSONObject(properties));
    }

    @Override
    public void userAdd(JSONObject properties) {
        profile("user_add", properties);
    }

    @Override
    public void userAdd(String propertyName, Number propertyValue) {
        userAdd(single(propertyName, propertyValue));
    }

    @Override
    public void userAppend(String propertyName, String propertyValue) {
        // A single string becomes a one-element set and then a JSON array, so userAppend("tags",
        // "a") sends {"tags":["a"]}.
        userAppend(propertyName, Collections.singleton(propertyValue));
    }

    @Override
    public void userAppend(String propertyName, Set<String> propertyValue) {
        userAppend(single(propertyName, new JSONArray(propertyValue)));
    }

    @Override
    public void userAppend(JSONObject properties) {
        profile("user_append", properties);
    }

    @Override
    public void userUnset(String propertyName) {
        // Unset sends the property name with the value true, so userUnset("vip") sends
        // {"vip":true}.
        profile("user_unset", single(propertyName, true));
    }

    @Override
    public void userDelete() {
        profile("user_delete", new JSONObject());
    }

    // ---- identity ----

    @Override
    public void setUserUId(String userUId) {
        HinaLibManager.getInstance().putKv(KEY_USER_UID, userUId);
    }

    @Override
    public void setUserUId(String userUId, JSONObject properties) {
        setUserUId(userUId);
        // Properties are sent only when non-null and non-empty, after the id has been stored.
        if (properties != null && properties.length() > 0) userSet(properties);
    }

    @Override
    public void cleanUserUId() {
        HinaLibManager.getInstance().removeKv(KEY_USER_UID);
    }

    @Override
    public String getUserUId() {
        String userUId = HinaLibManager.getInstance().getKv(KEY_USER_UID, "");
        // An empty stored value, including the default when nothing is set, reads as null.
        return TextUtils.isEmpty(userUId) ? null : userUId;
    }

    @Override
    public void setDeviceUId(String deviceUId) {
        HinaLibManager.getInstance().putKv(KEY_DEVICE_UID, deviceUId);
    }

    /** The id set, or else the Android id, or else one made up and kept. */
    @Override
    public String getDeviceUId() {
        String deviceUId = HinaLibManager.getInstance().getKv(KEY_DEVICE_UID, "");
        // Empty means unset, so the Android id is tried next and then a random UUID. Whichever is
        // chosen is stored, so later calls return the same id.
        if (TextUtils.isEmpty(deviceUId)) {
            deviceUId = AndroidIdUtils.getIdentifier(HinaContext.getInstance().getContext());
            if (TextUtils.isEmpty(deviceUId)) deviceUId = UUID.randomUUID().toString();
            setDeviceUId(deviceUId);
        }
        return deviceUId;
    }

    @Override
    public void setPushUId(String pushId, String pushType) {
        // Push ids are plain user properties named by the push type, so setPushUId("abc", "p1")
        // sends user_set {"p1":"abc"}.
        userSet(pushType, pushId);
    }

    @Override
    public void unsetPushUId(String pushType) {
        userUnset(pushType);
    }

    private static String day(long time) {
        // Formats in the default time zone, so days are compared as local calendar days.
        return new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new Date(time));
    }

    @Override
    public void setFirstDay() {
        // Writes only when no day is stored, so the first call sets the day and later calls change
        // nothing.
        if (TextUtils.isEmpty(HinaLibManager.getInstance().getKv(KEY_FIRST_DAY, ""))) {
            HinaLibManager.getInstance().putKv(KEY_FIRST_DAY, day(System.currentTimeMillis()));
        }
    }

    /** True when the time falls on the day the SDK was first used. */
    @Override
    public boolean isFirstDay(long eventTime) {
        String firstDay = HinaLibManager.getInstance().getKv(KEY_FIRST_DAY, "");
        // With no day stored, every time counts as the first day.
        return TextUtils.isEmpty(firstDay) || firstDay.equals(day(eventTime));
    }

    // ---- upload ----

    @Override
    public void flush() {
        HinaEventConsume.getInstance().flush();
    }

    @Override
    public void clear() {
        HinaEventConsume.getInstance().clear();
    }

    @Override
    public void setServerUrl(String serverUrl) {
        // Each upload setting is written into the shared config object.
        config().setServerUrl(serverUrl);
    }

    @Override
    public void setFlushNetworkPolicy(int networkPolicyType) {
        config().setNetworkTypePolicy(networkPolicyType);
    }

    @Override
    public void setFlushInterval(int flushInterval) {
        config().setFlushInterval(flushInterval);
    }

    @Override
    public void setFlushPendSize(int flushPendSize) {
        config().setFlushPendSize(flushPendSize);
    }

    /** The longest text a property value keeps. */
    public void setLimitLength(int limitLength) {
        // A static field, so the limit applies to every property value through EventDataUtils.
        EventDataUtils.limitLength = limitLength;
    }

    @Override
    public void enableSDK() {
        // Enabling only changes the config, and unlike disableSDK it notifies no lib.
        config().enableSDK();
    }

    @Override
    public void disableSDK() {
        config().disableSDK();
        // The config is changed before the libs are told, so a lib that checks it then sees the
        // SDK disabled.
        HinaLibManager.getInstance().onSdkDisabled();
    }

    @Override
    public JSONObject getPresetProperties() {
        return HinaContext.getInstance().getPresetProperties();
    }
}
