/*
 * Tracks the foreground page as a process-wide singleton. Activity lifecycle callbacks record the
 * latest activity through a weak reference and cache the hash code of its decor view, with -1
 * meaning unknown. Resume stores that hash, while create and pause reset it to -1, but only for
 * activities that are not children. getCurrentRootWindowsHashCode fills the cache lazily from the
 * stored activity's window while it is still -1. Separately, setFragmentScreenName keeps the name
 * of the last top-level fragment reported, which getFragmentScreenName returns.
 */
package com.zennotec.analytics.autotrack.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.zennotec.analytics.common.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * 判断当前前台 Activity Fragment 的信息
 */
public class ForegroundPageUtils {
    private static final String TAG = "ForegroundPageUtils";
    /**
     * Held weakly so this singleton does not keep a finished activity alive; get() may then return
     * null.
     */
    private WeakReference<Activity> mForeGroundActivityWeak = null;
    private String mCurrentFragmentName = null;
    /**
     * -1 is the sentinel for an unknown decor view hash.
     */
    private int mCurrentRootWindowsHashCode = -1;

    private ForegroundPageUtils() {
    }

    public static ForegroundPageUtils getInstance() {
        return Holder.INSTANCE;
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {
        try {
            setForegroundActivity(activity);
            // Child activities leave the cached hash alone, so only a top-level activity resets
            // it.
            if (!activity.isChild()) {
                mCurrentRootWindowsHashCode = -1;
            }

        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    public void onActivityResumed(Activity activity) {
        setForegroundActivity(activity);
        View decorView = null;
        try {
            Window window = activity.getWindow();
            if (null != window) {
                decorView = window.getDecorView();
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
        if (!activity.isChild() && null != decorView) {
            mCurrentRootWindowsHashCode = decorView.hashCode();
        }
    }

    public void onActivityPaused(Activity activity) {
        if (!activity.isChild()) {
            mCurrentRootWindowsHashCode = -1;// 置空
        }
    }

    public Activity getForegroundActivity() {
        Activity activity;
        if (mForeGroundActivityWeak != null) {
            activity = mForeGroundActivityWeak.get();
        } else {
            activity = null;
        }
        return activity;
    }

    /**
     * Each call replaces the reference, so the last lifecycle callback wins.
     */
    private void setForegroundActivity(Activity activity) {
        mForeGroundActivityWeak = new WeakReference<>(activity);
    }

    /**
     * 设置当前 Fragment 的页面名称，嵌套的子 Fragment 会被忽略
     *
     * @param fragment     Fragment 对象
     * @param fragmentName Fragment 页面名称
     */
    public void setFragmentScreenName(Object fragment, String fragmentName) {
        try {
            // Reflection lets any fragment type with a public getParentFragment be handled; if the
            // method is missing, the exception is logged and the stored name stays unchanged.
            Method getParentFragment = fragment.getClass().getMethod("getParentFragment");
            //判断是否为嵌套 Fragment，如果是子 Fragment 则不进行处理
            Object parentFragment = getParentFragment.invoke(fragment);
            if (parentFragment == null) {
                mCurrentFragmentName = fragmentName;
                LogUtils.i(TAG, "setFragmentScreenName | " + fragmentName + " is not nested fragment and set");
            } else {
                LogUtils.i(TAG, "setFragmentScreenName | " + fragmentName + " is nested fragment and ignored");
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    public String getFragmentScreenName() {
        return mCurrentFragmentName;
    }

    /**
     * 获取当前 Activity 的 DecorView 的 Hashcode
     *
     * @return hashCode , -1 表示无法获取
     */
    public int getCurrentRootWindowsHashCode() {
        // Lazy refill, for example after a pause reset it: only a window that is still active
        // supplies the hash, otherwise -1 is returned.
        if (mCurrentRootWindowsHashCode == -1) {
            if (null != mForeGroundActivityWeak && null != mForeGroundActivityWeak.get()) {
                Activity activity = mForeGroundActivityWeak.get();
                if (null != activity) {
                    Window window = activity.getWindow();
                    if (null != window && window.isActive()) {
                        mCurrentRootWindowsHashCode = window.getDecorView().hashCode();
                    }
                }
            }
        }
        return mCurrentRootWindowsHashCode;
    }

    /**
     * The holder class loads on the first getInstance call, and JVM class initialization creates
     * the instance exactly once.
     */
    private static class Holder {
        private static final ForegroundPageUtils INSTANCE = new ForegroundPageUtils();
    }


}
