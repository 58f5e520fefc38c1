/*
 * Holds process-wide SDK state in a lazily created singleton. This state is the application
 * Context and HinaConfig from initConfig, an optional common-properties callback, a list of event
 * listeners, and a cache of device and app properties. initConfig must run before
 * getPresetProperties, because the property builder passes mContext to the device, app and network
 * helpers. The device and app fields are collected once and cached. Each call returns a new object
 * with the current network fields added.
 */
package com.zennotec.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.zennotec.analytics.common.listener.HinaEventListener;
import com.zennotec.analytics.common.utils.AndroidIdUtils;
import com.zennotec.analytics.common.utils.AppUtils;
import com.zennotec.analytics.common.utils.DeviceUtils;
import com.zennotec.analytics.common.utils.JsonUtils;
import com.zennotec.analytics.common.utils.LogUtils;
import com.zennotec.analytics.common.utils.NetworkUtils;
import com.zennotec.analytics.common.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * description：基本信息类
 */
public class HinaContext {

    //版本信息
    public static String ANDROID_PLUGIN_VERSION = "";
    final static String MIN_PLUGIN_VERSION = "4.0.0";
    /**
     * Returned by getSdkVersion and written into the preset properties as H_lib_version.
     */
    final static String VERSION = "4.1.7";

    /**
     * Null until initConfig runs, after which it holds the application context, not the one passed
     * in.
     */
    private Context mContext;
    private HinaConfig mHinaConfig;
    private ICommonProperties mCommonPropertiesCallBack;
    /**
     * Created by the first addEventListener, so getEventListenerList returns null until then. It
     * is a plain ArrayList with no locking.
     */
    private List<HinaEventListener> mHinaEventListenerList;
    /**
     * Built on the first getPresetProperties call and never rebuilt, so fields such as timezone
     * offset or app version keep the values seen at that first call.
     */
    private JSONObject mPresetProperties;

    //防止实例化单例
    private HinaContext() {
    }

    /**
     * The JVM initializes Holder, and so creates INSTANCE, only when getInstance first touches it,
     * and class initialization is thread-safe.
     */
    private static class Holder {
        private static final HinaContext INSTANCE = new HinaContext();
    }

    public static HinaContext getInstance() {
        return Holder.INSTANCE;
    }

    public void initConfig(Context context, HinaConfig config) {
        // A null context throws NullPointerException here, before the config is stored.
        mContext = context.getApplicationContext();
        mHinaConfig = config;
    }

    public Context getContext() {
        return mContext;
    }

    public HinaConfig getHinaConfig() {
        return mHinaConfig;
    }

    public void setCommonPropertiesCallBack(ICommonProperties properties) {
        mCommonPropertiesCallBack = properties;
    }

    public ICommonProperties getCommonPropertiesCallBack() {
        return mCommonPropertiesCallBack;
    }

    public JSONObject getPresetProperties() {
        if (mPresetProperties == null) {
            JSONObject presetProperties = new JSONObject();
            try {
                presetProperties.put("H_brand", DeviceUtils.getBrand());
                presetProperties.put("H_manufacturer", DeviceUtils.getManufacturer());
                presetProperties.put("H_model", DeviceUtils.getModel());
                final int[] deviceSize = DeviceUtils.getDeviceSize(mContext);
                // The helper's array is read as index 0 for width and index 1 for height.
                presetProperties.put("H_screen_width", deviceSize[0]);
                presetProperties.put("H_screen_height", deviceSize[1]);

                Integer zoneOffset = TimeUtils.getZoneOffset();
                // When the helper returns null, the key is left out rather than written as null.
                if (zoneOffset != null) {
                    presetProperties.put("H_timezone_offset", zoneOffset);
                }
                final String androidId = AndroidIdUtils.getIdentifier(mContext);
                // A null or empty id leaves H_device_id out entirely.
                if (!TextUtils.isEmpty(androidId)) {
                    presetProperties.put("H_device_id", androidId);
                }
                final String harmonyOsVersion = DeviceUtils.getHarmonyOsVersion();
                // A non-empty HarmonyOS version takes precedence: H_os becomes HarmonyOS with that
                // version. Otherwise H_os is Android with the platform version.
                if (!TextUtils.isEmpty(harmonyOsVersion)) {
                    presetProperties.put("H_os", "HarmonyOS");
                    presetProperties.put("H_os_version", harmonyOsVersion);
                } else {
                    presetProperties.put("H_os", "Android");
                    presetProperties.put("H_os_version", DeviceUtils.getOsVersion());
                }
                presetProperties.put("H_app_id", AppUtils.getProcessName(mContext));
                presetProperties.put("H_app_name", AppUtils.getAppName(mContext));
                presetProperties.put("H_app_version", AppUtils.getAppVersionName(mContext));
                presetProperties.put("H_app_version_code", AppUtils.getAppVersionCode(mContext));
                presetProperties.put("H_lib", "Android");
                presetProperties.put("H_lib_version", getSdkVersion());
            } catch (JSONException ex) {
                // A JSONException stops filling partway, yet the partial object is still cached
                // below. Keys not yet added stay missing for the life of the process.
                LogUtils.printStackTrace(ex);
            }
            this.mPresetProperties = presetProperties;
        }

        JSONObject properties = new JSONObject();
        // The result is a new object filled from the cache. The network fields added next go only
        // onto it, so they are fresh on each call while the cache is untouched.
        JsonUtils.mergeJsonObject(mPresetProperties, properties);
        trackNetworkType(properties);
        return properties;

    }


    private void trackNetworkType(JSONObject presetProperties) {
        try {
            // #network_type 网络类属性信息
            String networkType = NetworkUtils.networkType(mContext);
            // True only when the helper returns exactly WIFI; any other case or a null value gives
            // false.
            presetProperties.put("H_wifi", "WIFI".equals(networkType));
            presetProperties.put("H_network_type", networkType);
        } catch (JSONException ex) {
            LogUtils.printStackTrace(ex);
        }
    }

    public String getSdkVersion() {
        return VERSION;
    }

    public List<HinaEventListener> getEventListenerList() {
        return mHinaEventListenerList;
    }

    public void addEventListener(HinaEventListener eventListener) {
        try {
            if (mHinaEventListenerList == null) {
                mHinaEventListenerList = new ArrayList<>();
            }
            // Duplicates are not checked, so adding the same listener twice stores it twice.
            mHinaEventListenerList.add(eventListener);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    public void removeEventListener(HinaEventListener eventListener) {
        try {
            if (mHinaEventListenerList != null && mHinaEventListenerList.contains(eventListener)) {
                // Only the first matching entry is removed, so a listener added twice remains
                // once.
                mHinaEventListenerList.remove(eventListener);
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }
}
