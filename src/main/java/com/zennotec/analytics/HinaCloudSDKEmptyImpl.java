/*
 * Supplies a HinaCloudSDK that does nothing. Every override either has an empty body or returns a
 * constant: false for each boolean query and null for each object getter. The class keeps no
 * fields, so calls may come in any order and any number without effect. No argument is read or
 * stored, so null arguments are harmless.
 */
package com.zennotec.analytics;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Hina Cloud 空实现
 */
public class HinaCloudSDKEmptyImpl extends HinaCloudSDK {
    @Override
    public boolean isAutoTrackEnabled() {
        // Always false, even after enableAutoTrackEventType, because that call stores nothing.
        return false;
    }

    @Override
    public boolean isAutoTrackEventTypeIgnored(int eventType) {
        // False for every eventType value, including 0 and combined bits.
        return false;
    }

    @Override
    public boolean isActivityAutoTrackAppViewScreenIgnored(Class<?> activity) {
        // No activity class is reported as ignored, and the argument is not read, so null is
        // accepted.
        return false;
    }

    @Override
    public boolean isActivityAutoTrackAppClickIgnored(Class<?> activity) {
        return false;
    }

    @Override
    public boolean isFragmentAutoTrackAppViewScreen(Class<?> fragment) {
        // Stays false even after enableAutoTrackFragment registers the same class, since that call
        // keeps no list.
        return false;
    }

    @Override
    public void enableAutoTrackFragment(Class<?> fragment) {

    }

    @Override
    public void enableAutoTrackFragments(List<Class<?>> fragmentsList) {

    }

    /**
     * The ignore and resume calls below record nothing, so they never change the answers of the
     * queries above.
     */
    @Override
    public void ignoreAutoTrackActivity(Class<?> activity) {

    }

    @Override
    public void ignoreAutoTrackActivities(List<Class<?>> activitiesList) {

    }

    @Override
    public void resumeAutoTrackActivity(Class<?> activity) {

    }

    @Override
    public void resumeAutoTrackActivities(List<Class<?>> activitiesList) {

    }

    @Override
    public void ignoreAutoTrackFragment(Class<?> fragment) {

    }

    @Override
    public void ignoreAutoTrackFragments(List<Class<?>> fragmentList) {

    }

    @Override
    public void resumeIgnoredAutoTrackFragment(Class<?> fragment) {

    }

    @Override
    public void resumeIgnoredAutoTrackFragments(List<Class<?>> fragmentsList) {

    }

    @Override
    public boolean isTrackFragmentAppViewScreenEnabled() {
        return false;
    }

    @Override
    public List<Class<?>> getIgnoredViewTypeList() {
        // Returns null rather than an empty list, so a caller iterating the result must check for
        // null first.
        return null;
    }

    /**
     * Nothing is queued by the track calls, so there is nothing to send.
     */
    @Override
    public void flush() {

    }

    @Override
    public void enableAutoTrackEventType(int eventType) {

    }

    @Override
    public void disableAutoTrackEventType(int eventType) {

    }

    @Override
    public void ignoreViewType(Class<?> view) {

    }

    @Override
    public void ignoreView(View view) {

    }

    @Override
    public void ignoreView(View view, boolean ignoreChildren) {

    }

    /**
     * The callback is not kept here, so it is never invoked.
     */
    @Override
    public void registerCommonProperties(ICommonProperties commonPropertiesCallBack) {

    }

    @Override
    public void trackViewScreen(String url, JSONObject properties) {

    }

    @Override
    public void trackViewScreen(Activity activity) {

    }

    @Override
    public void trackViewScreen(Object object) {

    }

    @Override
    public void trackFragmentAppViewScreen() {

    }

    @Override
    public void trackViewAppClick(View view) {

    }

    @Override
    public void trackViewAppClick(View view, JSONObject properties) {

    }

    /**
     * The event name and properties are dropped, and a passed JSONObject is neither read nor
     * modified.
     */
    @Override
    public void track(String event) {

    }

    @Override
    public void track(String event, JSONObject properties) {

    }

    @Override
    public void track(String event, String type, JSONObject properties) {

    }

    /**
     * No start time is kept, so a later trackTimerEnd for the same event records no duration.
     */
    @Override
    public void trackTimerStart(String event) {

    }

    @Override
    public void trackTimerEnd(String event, JSONObject properties) {

    }

    @Override
    public void trackTimerPause(String event) {

    }

    @Override
    public void trackTimerResume(String event) {

    }

    @Override
    public void clearTrackTimer() {

    }

    /**
     * User profile calls are dropped, whichever overload is used.
     */
    @Override
    public void userSet(JSONObject properties) {

    }

    @Override
    public void userSet(String propertyName, Object propertyValue) {

    }

    @Override
    public void userSetOnce(JSONObject properties) {

    }

    @Override
    public void userSetOnce(String propertyName, Object propertyValue) {

    }

    @Override
    public void userAdd(Map<String, ? extends Number> properties) {

    }

    @Override
    public void userAdd(JSONObject properties) {

    }

    @Override
    public void userAdd(String propertyName, Number propertyValue) {

    }

    @Override
    public void userAppend(String propertyName, String propertyValue) {

    }

    @Override
    public void userAppend(String propertyName, Set<String> propertyValue) {

    }

    @Override
    public void userAppend(JSONObject properties) {

    }

    @Override
    public void userUnset(String propertyName) {

    }

    @Override
    public void userDelete() {

    }

    /**
     * The id is not stored, so getUserUId still returns null right after this call.
     */
    @Override
    public void setUserUId(String userUId) {

    }

    @Override
    public void setUserUId(String userUId, JSONObject properties) {

    }

    @Override
    public void cleanUserUId() {

    }

    @Override
    public String getUserUId() {
        return null;
    }

    @Override
    public void setFirstDay() {

    }

    @Override
    public boolean isFirstDay(long eventTime) {
        // False for any eventTime, because setFirstDay recorded nothing.
        return false;
    }

    @Override
    public void setDeviceUId(String deviceUId) {

    }

    @Override
    public String getDeviceUId() {
        // Null even after setDeviceUId, for the same reason.
        return null;
    }

    /**
     * Upload settings are ignored, so no value is clamped or checked.
     */
    @Override
    public void setServerUrl(String serverUrl) {

    }

    @Override
    public void setFlushNetworkPolicy(int networkPolicyType) {

    }

    @Override
    public void setFlushInterval(int flushInterval) {

    }

    @Override
    public void setFlushPendSize(int flushPendSize) {

    }

    @Override
    public void setLimitLength(int limitLength) {

    }

    /**
     * The body is empty, so the object stays inert after this call.
     */
    @Override
    public void enableSDK() {

    }

    @Override
    public void disableSDK() {

    }

    @Override
    public void clear() {

    }

    /**
     * No id or property is attached to the view, dialog or object, so nothing can be read back
     * later.
     */
    @Override
    public void setViewId(View view, String viewId) {

    }

    @Override
    public void setViewId(Object object, String viewId) {

    }

    @Override
    public void setViewId(Dialog dialog, String viewId) {

    }

    @Override
    public void setViewProperties(View view, JSONObject properties) {

    }

    @Override
    public void setViewFragmentName(View view, String fragmentName) {

    }

    @Override
    public void setViewActivity(View view, Activity activity) {

    }

    /**
     * Push ids are neither stored nor removed.
     */
    @Override
    public void setPushUId(String pushIdKey, String pushId) {

    }

    @Override
    public void unsetPushUId(String pushTypeKey) {

    }

    @Override
    public JSONObject getPresetProperties() {
        // Returns null, unlike HinaContext.getPresetProperties, which always builds an object, so
        // callers must check for null.
        return null;
    }
}
