/*
 * Merges, deep-copies and pretty-prints org.json values for the SDK. Both merge methods change
 * dest in place and differ only on clashing keys: mergeJsonObject lets src win, while
 * mergeDistinctProperty keeps dest's value. Errors are logged rather than thrown, so a merge can
 * stop partway.
 */
package com.zennotec.analytics.common.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class JsonUtils {
    /** Copies every key of src into dest; a null src copies nothing. */
    public static void mergeJsonObject(JSONObject src, JSONObject dest) {
        // Nothing happens when dest is null either.
        if (src == null || dest == null) return;
        try {
            for (Iterator<String> keys = src.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Nested objects and arrays are put by reference, not copied, so later changes to
                // them show in both.
                dest.put(key, src.get(key));
            }
        } catch (JSONException e) {
            LogUtils.printStackTrace(e);
        }
    }

    /** Copies the keys of src that dest lacks. */
    public static void mergeDistinctProperty(JSONObject src, JSONObject dest) {
        if (src == null || dest == null) return;
        try {
            for (Iterator<String> keys = src.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Example: src {a:1,b:2} and dest {b:3} give dest {a:1,b:3}.
                if (!dest.has(key)) dest.put(key, src.get(key));
            }
        } catch (JSONException e) {
            LogUtils.printStackTrace(e);
        }
    }

    /** A deep copy; an empty object for null. */
    public static JSONObject cloneJsonObject(JSONObject source) {
        JSONObject copy = new JSONObject();
        if (source == null) return copy;
        try {
            for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // cloneValue recurses through nested objects and arrays, so changes to the copy's
                // containers never reach the source. Leaf values, including any Date, are shared
                // as they are.
                copy.put(key, cloneValue(source.get(key)));
            }
        } catch (JSONException e) {
            LogUtils.printStackTrace(e);
        }
        return copy;
    }

    private static Object cloneValue(Object value) throws JSONException {
        if (value instanceof JSONObject) return cloneJsonObject((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            JSONArray copy = new JSONArray();
            for (int i = 0; i < array.length(); i++) copy.put(cloneValue(array.get(i)));
            return copy;
        }
        return value;
    }

    /** Indented for the log; the text itself when it is no JSON. */
    public static String formatJson(String json) {
        try {
            String text = json.trim();
            // A leading [ after trimming selects an array; anything else is parsed as an object,
            // printed with an indent of 2 spaces. A null json throws inside the try and is
            // returned as null.
            return text.startsWith("[") ? new JSONArray(text).toString(2) : new JSONObject(text).toString(2);
        } catch (Exception e) {
            return json;
        }
    }
}
