/*
 * Declares the public surface of the analytics core: recording events and timed events,
 * identifying users, devices and push channels, editing user profile properties, tuning when
 * cached events are flushed, switching the SDK or single auto-track event types on and off, and
 * setting the server URL. The interface holds no state; implementations decide how each call is
 * carried out.
 */
package com.zennotec.analytics.core.api;

import android.app.Activity;
import android.view.View;

import com.zennotec.analytics.ICommonProperties;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public interface IHinaCloudCoreApi {
    void flush();

    /**
     * Timers are keyed by event name: start, pause and resume take only the name, and
     * trackTimerEnd supplies the properties for the timed event.
     */
    void trackTimerStart(String eventName);

    void trackTimerPause(String eventName);

    void trackTimerResume(String eventName);

    void clearTrackTimer();

    void setFlushNetworkPolicy(int networkType);

    void setUserUId(String userUId);

    void setUserUId(String userUId, JSONObject jsonObject);

    String getUserUId();

    String getDeviceUId();


    void setDeviceUId(String deviceUId);

    void trackTimerEnd(String eventName, JSONObject properties);

    void disableSDK();

    void enableSDK();

    /**
     * The int codes line up with those LibPropertyAssemble derives from event names: 1 for
     * H_AppStart, 2 for H_AppEnd, 4 for H_AppClick and 8 for H_AppViewScreen.
     */
    void disableAutoTrackEventType(int autoTrackEventType);

    void enableAutoTrackEventType(int autoTrackEventType);

    boolean isAutoTrackEnabled();

    boolean isAutoTrackEventTypeIgnored(int autoTrackEventType);

    void setFlushPendSize(int flushPendSize);

    void setFlushInterval(int flushInterval);

    JSONObject getPresetProperties();

    void clear();

    boolean isFirstDay(long serverTime);

    void setFirstDay();

    void setPushUId(String registrationId, String pushName);

    void unsetPushUId(String pushName);

    void cleanUserUId();

    void trackViewScreen(Object webView);

    void trackViewScreen(Activity activity);

    void trackViewAppClick(View view);

    void trackViewAppClick(View view, JSONObject properties);

    void registerCommonProperties(ICommonProperties mICommonProperties);

    /**
     * Takes the same event name, type and properties triple that HinaEventFactory.newEvent
     * consumes.
     */
    void track(String event, String type, JSONObject properties);

    void track(String eventName);

    void track(String eventName, JSONObject properties);

    void userSet(JSONObject properties);

    void userSet(String key, Object value);

    void userAdd(JSONObject properties);

    void userAdd(String key, Number value);

    void userAdd(Map<String, ? extends Number> map);

    void userUnset(String property);

    void userAppend(String name, Set<String> value);

    void userAppend(String name, String value);

    void userAppend(JSONObject property);

    void userDelete();

    void userSetOnce(JSONObject properties);

    void userSetOnce(String key, Object value);

    void setServerUrl(String serverUrl);
}
