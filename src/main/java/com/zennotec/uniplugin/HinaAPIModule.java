/*
 * Exposes the Hina analytics SDK to uni-app JavaScript: each method annotated with UniJSMethod is
 * callable from script and forwards to HinaCloudSDK. init builds a HinaConfig from the options
 * object and starts the SDK with the module's context. The other bridge methods reach the SDK
 * through HinaCloudSDK.getInstance(). Properties arrive as fastjson JSONObject values and are
 * copied into org.json.JSONObject, the type the SDK takes. Each bridge method catches its own
 * exceptions and passes them to ULog.i, so script callers get no error back; the two getters
 * return null or an empty object instead.
 */
package com.zennotec.uniplugin;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.zennotec.analytics.HinaCloudSDK;
import com.zennotec.analytics.HinaConfig;
import com.zennotec.analytics.ICommonProperties;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 扩展到UniApp里的通用模块, 该模块集成到App应用里,
 * 并在uni-app里调用到sdk的相关方法.
 */
public class HinaAPIModule extends UniModule {

    private static final String LOGTAG = "HinaAPIModule.UNI";

    /**
     * 初始化sdk
     */
    @UniJSMethod(uiThread = true)
    public void init(JSONObject options) {
        ULog.i(LOGTAG, "init method");

        // mUniSDKInstance supplies the Android context that HinaCloudSDK.init needs, so without it
        // the method returns and nothing is initialized.
        if (mUniSDKInstance == null) {
            return;
        }
        try {
            // With options null, no setter runs and the SDK starts with whatever defaults the
            // builder holds.
            HinaConfig.Builder builder = new HinaConfig.Builder();
            // 解析options参数
            if (options != null) {
                String serverURL = options.getString("serverUrl");
                if (!TextUtils.isEmpty(serverURL)) {
                    builder.setServerUrl(serverURL);
                }

                // fastjson's getBooleanValue yields false for a missing key, so a flag only
                // changes the builder when it is present and true; false leaves the builder
                // default as it is.
                boolean enableLog = options.getBooleanValue("enableLog");
                if (enableLog) {
                    builder.enableLog(true);
                }

                // getIntValue yields 0 for a missing or null key, and only values above 0 are
                // applied: {"flushInterval": 0} or {"flushInterval": -5} both keep the builder
                // default. The same rule holds for each numeric option below.
                int trackPolicy = options.getIntValue("autoTrackTypePolicy"); // 全埋点类型
                if (trackPolicy > 0) {
                    builder.setAutoTrackEventType(trackPolicy);
                }

                boolean enableJSBridge = options.getBooleanValue("enableJSBridge"); // 是否启用JSBridge数据对接
                if (enableJSBridge) {
                    builder.enableJSBridge(true);
                }

                int flushPendSize = options.getIntValue("flushPendSize"); // 缓存的数据条数阈值
                if (flushPendSize > 0) {
                    builder.setFlushPendSize(flushPendSize);
                }

                int flushInterval = options.getIntValue("flushInterval"); // 自动上传数据间隔时间
                if (flushInterval > 0) {
                    builder.setFlushInterval(flushInterval);
                }

                int networkTypePolicy = options.getIntValue("networkTypePolicy"); // 允许上传数据的网络策略
                if (networkTypePolicy > 0) {
                    builder.setNetworkTypePolicy(networkTypePolicy);
                }

                // The key carries an Android-specific suffix and is read as a long, so values
                // beyond the int range are kept; like the ints, only values above 0 are applied.
                long maxCacheSize = options.getLongValue("maxCacheSizeForAndroid"); // 本地最大缓存数值
                if (maxCacheSize > 0) {
                    builder.setMaxCacheSize(maxCacheSize);
                }
            }
            // Runs whether or not options was given, so calling init with no argument still starts
            // the SDK.
            HinaCloudSDK.init(mUniSDKInstance.getContext(), builder.build());
            ULog.i(LOGTAG, "init success");
        } catch (Exception e) {
            // Failures in build() or init() are swallowed here; the script side cannot tell
            // whether init succeeded.
            ULog.i(LOGTAG, "init method, exception = " + e.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public void track(String eventName, JSONObject properties) {
        ULog.i(LOGTAG, "track method");
        try {
            // A null or empty event name is ignored without any error.
            if (!TextUtils.isEmpty(eventName)) {
                ULog.i(LOGTAG, "track method, properties = " + properties);
                org.json.JSONObject eventProperties = null;
                if (properties != null) {
                    // fastjson's JSONObject implements Map, so the org.json Map constructor copies
                    // its entries into the type the SDK accepts; null properties reach the SDK as
                    // null.
                    eventProperties = new org.json.JSONObject(properties);
                }
                ULog.i(LOGTAG, "track method, propertiesJson = " + eventProperties);
                HinaCloudSDK.getInstance().track(eventName, eventProperties);
            }
        } catch (Exception e) {
            ULog.i(LOGTAG, "track method, exception = " + e.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public void trackTimerStart(String eventName) {
        ULog.i(LOGTAG, "trackTimerStart method");
        try {
            if (!TextUtils.isEmpty(eventName)) {
                HinaCloudSDK.getInstance().trackTimerStart(eventName);
            }
        } catch (Exception e) {
            ULog.i(LOGTAG, "trackTimerStart method, exception = " + e.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public void trackTimerEnd(String eventName, JSONObject properties) {
        ULog.i(LOGTAG, "trackTimerEnd method");
        try {
            // A null properties argument is passed on to the SDK as null, as in track.
            if (!TextUtils.isEmpty(eventName)) {
                org.json.JSONObject eventProperties = properties == null ? null : new org.json.JSONObject(properties);
                HinaCloudSDK.getInstance().trackTimerEnd(eventName, eventProperties);
            }

        } catch (Exception e) {
            ULog.i(LOGTAG, "trackTimerEnd method, exception = " + e.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getPresetProperties() {
        ULog.i(LOGTAG, "getPresetProperties method");
        // A raw HashMap gathers the preset properties so they can be wrapped back into a fastjson
        // JSONObject for the script side.
        Map map = new HashMap();
        try {
            org.json.JSONObject jsonObject = HinaCloudSDK.getInstance().getPresetProperties();
            // If getInstance or getPresetProperties fails, or the returned object is null, the
            // exception is caught and whatever keys were copied so far are returned; with none
            // copied, the result is an empty object.
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                map.put(key, jsonObject.opt(key));
            }
        } catch (Exception e) {
            ULog.i(LOGTAG, "getPresetProperties method, exception = " + e.getMessage());
        }
        // Never returns null, so callers always get an object, possibly empty.
        return new JSONObject(map);
    }

    @UniJSMethod(uiThread = false)
    public void registerCommonProperties(final JSONObject properties) {
        ULog.i(LOGTAG, "registerCommonProperties method");
        if (properties != null) {
            try {
                // The provider captures the properties reference and converts it each time the SDK
                // asks for common properties, not once at registration; the result therefore
                // follows the contents of that object at the time of the call.
                HinaCloudSDK.getInstance().registerCommonProperties(new ICommonProperties() {
                    @Override
                    public org.json.JSONObject getCommonProperties() {
                        org.json.JSONObject jsonObject = null;
                        try {
                            jsonObject = new org.json.JSONObject(properties);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return jsonObject;
                    }
                });
            } catch (Exception e) {
                ULog.i(LOGTAG, "registerCommonProperties method, exception = " + e.getMessage());
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void userSet(JSONObject properties) {
        ULog.i(LOGTAG, "userSet method");
        // Null properties are ignored; the SDK is not called.
        if (properties != null) {
            try {
                HinaCloudSDK.getInstance().userSet(new org.json.JSONObject(properties));
            } catch (Exception e) {
                ULog.i(LOGTAG, "userSet method, exception = " + e.getMessage());
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void userSetOnce(JSONObject properties) {
        ULog.i(LOGTAG, "userSetOnce method");
        if (properties != null) {
            try {
                HinaCloudSDK.getInstance().userSetOnce(new org.json.JSONObject(properties));
            } catch (Exception e) {
                ULog.i(LOGTAG, "userSetOnce method, exception = " + e.getMessage());
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void userAdd(JSONObject properties) {
        ULog.i(LOGTAG, "userAdd method");
        if (properties != null) {
            try {
                org.json.JSONObject userAddProperties = new org.json.JSONObject(properties);
                Iterator<String> itr = userAddProperties.keys();
                Map map = new HashMap();
                while (itr.hasNext()) {
                    String key = itr.next();
                    Object value = userAddProperties.opt(key);
                    // Each value is cast to Number, so a non-numeric value throws
                    // ClassCastException and the whole call is dropped: {"a": 1, "b": "x"} sends
                    // neither key to userAdd.
                    map.put(key, (Number) value);
                }
                HinaCloudSDK.getInstance().userAdd(map);
            } catch (Exception e) {
                ULog.i(LOGTAG, "userAdd method, exception = " + e.getMessage());
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void userAppend(String key, List<String> value) {
        ULog.i(LOGTAG, "userAppend method");
        try {
            // A null key, a null list or an empty list skips the call.
            if (!TextUtils.isEmpty(key) && value != null && !value.isEmpty()) {
                // Copying into a HashSet drops duplicates and order: ["a", "a", "b"] becomes the
                // set {"a", "b"}.
                HinaCloudSDK.getInstance().userAppend(key, new HashSet<>(value));
            }
        } catch (Exception e) {
            ULog.i(LOGTAG, "userAppend method, exception = " + e.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public void userUnset(String key) {
        ULog.i(LOGTAG, "userUnset method");
        try {
            // An empty key is ignored rather than passed to the SDK.
            if (!TextUtils.isEmpty(key)) {
                HinaCloudSDK.getInstance().userUnset(key);
            }
        } catch (Exception e) {
            ULog.i(LOGTAG, "userUnset method, exception = " + e.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public void userDelete() {
        ULog.i(LOGTAG, "userDelete method");
        try {
            // Takes no arguments; whatever it acts on is decided by the SDK.
            HinaCloudSDK.getInstance().userDelete();
        } catch (Exception e) {
            ULog.i(LOGTAG, "userDelete method, exception = " + e.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public void flush() {
        ULog.i(LOGTAG, "flush method");
        try {
            HinaCloudSDK.getInstance().flush();
        } catch (Exception e) {
            ULog.i(LOGTAG, "flush method, exception = " + e.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public void clear() {
        ULog.i(LOGTAG, "clear method");
        try {
            HinaCloudSDK.getInstance().clear();
        } catch (Exception e) {
            ULog.i(LOGTAG, "clear method, exception = " + e.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public void setUserUId(String uId) {
        ULog.i(LOGTAG, "setUserUId method");
        try {
            // A null or empty id is ignored; cleanUserUId is the call that clears the user id.
            if (!TextUtils.isEmpty(uId)) {
                HinaCloudSDK.getInstance().setUserUId(uId);
            }
        } catch (Exception e) {
            ULog.i(LOGTAG, "setUserUId method, exception = " + e.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public void cleanUserUId() {
        ULog.i(LOGTAG, "cleanUserUId method");
        try {
            HinaCloudSDK.getInstance().cleanUserUId();
        } catch (Exception e) {
            ULog.i(LOGTAG, "cleanUserUId method, exception = " + e.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public void setDeviceUId(String deviceUId) {
        ULog.i(LOGTAG, "setDeviceUId method");
        try {
            // A null or empty device id is ignored, so it cannot be used to reset the value.
            if (!TextUtils.isEmpty(deviceUId)) {
                HinaCloudSDK.getInstance().setDeviceUId(deviceUId);
            }
        } catch (Exception e) {
            ULog.i(LOGTAG, "setDeviceUId method, exception = " + e.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public String getDeviceUId() {
        ULog.i(LOGTAG, "getDeviceUId method");
        try {
            // Returns the SDK's value directly; on an exception the script side receives null.
            return HinaCloudSDK.getInstance().getDeviceUId();
        } catch (Exception e) {
            ULog.i(LOGTAG, "getDeviceUId method, exception = " + e.getMessage());
            return null;
        }
    }

    @UniJSMethod(uiThread = false)
    public void setPushUId(String pId, String pType) {
        ULog.i(LOGTAG, "setPushUId method");
        try {
            // Both the push id and the push type must be non-empty, or nothing is sent.
            if (!TextUtils.isEmpty(pId) && !TextUtils.isEmpty(pType)) {
                HinaCloudSDK.getInstance().setPushUId(pId, pType);
            }
        } catch (Exception e) {
            ULog.i(LOGTAG, "setPushUId method, exception = " + e.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public void setServerUrl(String serverUrl) {
        ULog.i(LOGTAG, "setServerUrl method");
        try {
            // Unlike init, this changes the server address on the SDK instance that already
            // exists.
            if (!TextUtils.isEmpty(serverUrl)) {
                HinaCloudSDK.getInstance().setServerUrl(serverUrl);
            }
        } catch (Exception e) {
            ULog.i(LOGTAG, "setServerUrl method, exception = " + e.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public void setFlushNetworkPolicy(int networkType) {
        ULog.i(LOGTAG, "setFlushNetworkPolicy method, networkType = " + networkType);
        try {
            // The value is forwarded without the above-0 check that init applies to
            // networkTypePolicy, so 0 or negative values reach the SDK.
            HinaCloudSDK.getInstance().setFlushNetworkPolicy(networkType);
        } catch (Exception e) {
            ULog.i(LOGTAG, "setFlushNetworkPolicy method, exception = " + e.getMessage());
        }
    }

    /**
     * Every logging call in the module goes through i, whose body is empty, so none of the
     * messages or exception texts reach any output.
     */
    private static class ULog {

        private static final boolean showLog = false;

        // 日志输出已关闭
        public static void i(String tag, String info) {
        }
    }

}
