/*
 * Keeps one process-wide registry of SDK modules, keyed by lib name, and forwards calls to them by
 * function name. A module must be registered through install before any call reaches it; until
 * then invokeModuleFunction logs and returns null. The typed helpers wrap the "lib_store" and
 * "lib_auto_track" modules with fixed function names and argument orders. Where the module returns
 * null or throws, they substitute a default.
 */
package com.zennotec.analytics.common.install;

import com.zennotec.analytics.common.utils.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The installed libs, by name, and the calls the SDK makes on them. A lib that fails gives null,
 * which the typed calls turn into their default.
 */
public class HinaLibManager {
    private static final String TAG = "HinaLibManager";
    private static final HinaLibManager INSTANCE = new HinaLibManager();
    /**
     * A ConcurrentHashMap lets install and calls on other threads read and write the registry
     * without extra locking.
     */
    private final Map<String, IHinaLib> libs = new ConcurrentHashMap<>();

    public static HinaLibManager getInstance() {
        return INSTANCE;
    }

    /** Registers the libs and initialises each once. */
    public void install(IHinaLib... hinaLibs) {
        for (IHinaLib lib : hinaLibs) {
            // putIfAbsent keeps the first lib under a name. A later lib with the same name is
            // neither stored nor initialised, so init runs once per registered name.
            if (libs.putIfAbsent(lib.getLibName(), lib) == null) {
                lib.init();
            }
        }
    }

    public void onSdkDisabled() {
        for (IHinaLib lib : libs.values()) {
            lib.onSdkDisabled();
        }
    }

    /** Null when the lib is not installed or fails. */
    public <T> T invokeModuleFunction(String libName, String funcName, Object... args) {
        IHinaLib lib = libs.get(libName);
        if (lib == null) {
            LogUtils.i(TAG, libName + " is not installed");
            return null;
        }
        try {
            // Only exceptions thrown inside the lib are caught here; they are logged and reported
            // as null.
            return lib.invokeModuleFunction(funcName, args);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
            return null;
        }
    }

    private static <T> T orDefault(T value, T defaultValue) {
        // Example: a failed insert gives null, so insertEventData returns false; a missing count
        // gives 0.
        return value == null ? defaultValue : value;
    }

    public boolean insertEventData(String json, int instantFlag, long maxCacheSize) {
        return orDefault(invokeModuleFunction("lib_store", "insert_data", json, instantFlag, maxCacheSize), false);
    }

    public String[] queryEventData(boolean instant, int limit) {
        return invokeModuleFunction("lib_store", "query_data", instant, limit);
    }

    /** 0 normal, 1 instant, anything else all events. */
    public int queryEventCount(int flag) {
        return orDefault(invokeModuleFunction("lib_store", "query_count", flag), 0);
    }

    /** An empty array deletes every stored event. */
    public void delete(String[] ids) {
        // The cast to Object passes the array as one argument instead of letting it become the
        // varargs array itself.
        invokeModuleFunction("lib_store", "delete_data", (Object) ids);
    }

    public <T> void putKv(String key, T value) {
        invokeModuleFunction("lib_store", "kv_put", key, value);
    }

    public <T> T getKv(String key, T defaultValue) {
        // The default is passed to the lib and is also used here if the lib returns null.
        return orDefault(invokeModuleFunction("lib_store", "kv_get", key, defaultValue), defaultValue);
    }

    public void removeKv(String key) {
        invokeModuleFunction("lib_store", "kv_remove", key);
    }

    public String getReferrerTitle() {
        return invokeModuleFunction("lib_auto_track", "get_referrer_title");
    }
}
