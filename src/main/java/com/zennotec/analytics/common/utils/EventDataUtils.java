/*
 * Validates event names against a fixed pattern and checks property values before tracking,
 * cutting long text in place to the shared limit. Both checks throw IllegalArgumentException on
 * bad input, so callers must catch it or let the call fail.
 */
package com.zennotec.analytics.common.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;
import java.util.Iterator;
import java.util.regex.Pattern;

public class EventDataUtils {
    /** A letter, $ or _ first, then up to 99 letters, digits, $ or _. */
    private static final Pattern NAME = Pattern.compile("^[a-zA-Z$_][a-zA-Z0-9$_]{0,99}$");
    /** The longest text a property value keeps; 0 for no limit. */
    public static volatile int limitLength;

    public static void assertEventName(String name) {
        if (name == null || !NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("Invalid event name: " + name);
        }
    }

    /**
     * Values must be strings, numbers, booleans, dates, JSON arrays or objects; null passes. Text
     * longer than limitLength is cut.
     */
    public static void assertPropertyTypes(JSONObject properties) {
        if (properties == null) return;
        for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = properties.opt(key);
            if (value instanceof String && limitLength > 0 && ((String) value).length() > limitLength) {
                try {
                    // Example: with limitLength 5, "abcdefg" is stored as "abcde".
                    properties.put(key, ((String) value).substring(0, limitLength));
                } catch (org.json.JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            // Date values pass here; ProtocolPropertyAssemble turns them into text later in the
            // event chain.
            if (!(value instanceof String || value instanceof Number || value instanceof Boolean
                    || value instanceof Date || value instanceof JSONArray || value instanceof JSONObject)) {
                throw new IllegalArgumentException("Invalid value of property " + key + ": " + value);
            }
        }
    }
}
