/*
 * Thin accessors over the HinaLibManager key-value store for auto-track state: a first-start flag,
 * the app start time, a started-activity count and app-exit data, plus a helper that tags and
 * queues auto-tracked events. Getters fall back to true, 0, 0 and an empty string when a key was
 * never written.
 */
package com.zennotec.analytics.autotrack;

import com.zennotec.analytics.common.install.HinaLibManager;
import com.zennotec.analytics.core.factory.HinaEventFactory;
import com.zennotec.analytics.core.task.HinaEventTaskManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存一些需要用的数据
 */
public class AutoTrackDataManager {
    /**
     * 是否是首次启动 App
     */
    public static void setIsFirstStart(boolean isFirstStart) {
        HinaLibManager.getInstance().putKv("is_first_start", isFirstStart);
    }

    public static boolean getIsFirstStart() {
        return HinaLibManager.getInstance().getKv("is_first_start", true);
    }

    /**
     * App 启动时间
     */
    public static void setAppStartTime(long appStartTime) {
        HinaLibManager.getInstance().putKv("app_start_time", appStartTime);
    }

    public static long getAppStartTime() {
        return HinaLibManager.getInstance().getKv("app_start_time", 0L);
    }

    /**
     * 启动 App 的 Activity 数量
     */
    public static void setStartActivityCount(int startActivityCount) {
        HinaLibManager.getInstance().putKv("start_activity_count", startActivityCount);
    }

    public static int getStartActivityCount() {
        return HinaLibManager.getInstance().getKv("start_activity_count", 0);
    }

    /**
     * App 结束事件的数据
     */
    public static void setAppExitData(String appExitData) {
        HinaLibManager.getInstance().putKv("app_exit_data", appExitData);
    }

    public static String getAppExitData() {
        return HinaLibManager.getInstance().getKv("app_exit_data", "");
    }

    /**
     * 异步发送自动采集的事件
     */
    public static void trackEvent(String eventName, JSONObject properties) throws JSONException {
        // The caller's properties object is changed in place, and a JSONException from put
        // propagates; the queued task captures this same instance, not a copy.
        properties.put("H_lib_method", "autoTrack");
        HinaEventTaskManager.getInstance().runOnNewTask(
                () -> HinaEventFactory.getInstance().newEvent(eventName, "track", properties));
    }
}
