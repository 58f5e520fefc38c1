/*
 * Holds one event while the assemble chain fills it in, and turns it into the JSON form that is
 * stored. The time defaults to the moment of construction and may be replaced later. User and
 * device ids have no getters and appear only in toJsonObject output. isTrack decides which chain
 * links apply to the event.
 */
package com.zennotec.analytics.core.factory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event as it is stored and sent: its type ("track" or a profile operation), its name, time,
 * user and device ids, and properties.
 */
public class HinaEvent {
    private String eventName;
    private String type;
    private long time = System.currentTimeMillis();
    private String userUId;
    private String deviceUId;
    private JSONObject properties;

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isTrack() {
        // Compares the type text exactly, so a null or any other type counts as not track.
        return "track".equals(type);
    }

    /** Stored like every other event, then uploaded with the next batch. */
    public boolean isTrackImmediately() {
        return false;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setUserUId(String userUId) {
        this.userUId = userUId;
    }

    public void setDeviceUId(String deviceUId) {
        this.deviceUId = deviceUId;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public void setProperties(JSONObject properties) {
        this.properties = properties;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        // A missing name or id is left out of the JSON. type is always put, and putting null
        // removes the key.
        if (eventName != null) json.put("event", eventName);
        json.put("time", time);
        if (userUId != null) json.put("user_uid", userUId);
        if (deviceUId != null) json.put("device_uid", deviceUId);
        // The properties object is put by reference, so later changes to it show in the JSON.
        json.put("properties", properties == null ? new JSONObject() : properties);
        return json;
    }
}
