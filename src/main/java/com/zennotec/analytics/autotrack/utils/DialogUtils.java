package com.zennotec.analytics.autotrack.utils;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.ListView;

import com.zennotec.analytics.common.utils.LogUtils;

import java.lang.reflect.Method;

/**
 * AlertDialog 工具类
 */
public class DialogUtils {

    /**
     * 获取当前 Dialog 所属的 Activity
     *
     * @param dialog AlertDialog
     * @return Activity
     */
    public static Activity getActivity(Dialog dialog) {
        // The Activity found from the dialog's context wins; getOwnerActivity() is consulted only
        // when that lookup gives null, so the result may still be null.
        Activity dialogActivity = ActivityUtils.getActivityOfView(dialog.getContext(), null);
        return dialogActivity == null ? dialog.getOwnerActivity() : dialogActivity;
    }

    /**
     * 获取当前 AlertDialog 的类
     *
     * @return AlertDialog
     */
    public static Class<?> getCurrentAlertDialogClass() {
        // Stays null when the class cannot be loaded, for example when appcompat is not on the
        // classpath.
        Class<?> alertDialogClass = null;
        try {
            alertDialogClass = Class.forName("androidx.appcompat.app.AlertDialog");
        } catch (Exception ignored) {
            try {
                alertDialogClass = Class.forName("android.support.v7.app.AlertDialog");
            } catch (Exception ignored1) {

            }
        }
        return alertDialogClass;
    }


    public static Button getButton(Dialog dialog, int whichButton) {
        // Any failure is logged and null is returned, so callers must check for null. Failures
        // include no public getButton(int), an invocation error, or a non-Button result.
        Button button = null;
        try {
            // AlertDialog 和 （AppCompatDialog and android.app.AlertDialog）module 下的 getButton 返回值类型不同，需要使用反射获取方法
            // 获取 AlertDialog 的 getButton 方法
            Method getButton = dialog.getClass().getMethod("getButton", int.class);
            // 使用反射调用 getButton 方法
            button = (Button) getButton.invoke(dialog, whichButton);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
        return button;

    }

    public static ListView getListView(Dialog dialog) {
        // Same contract as getButton: any reflection or cast failure leaves this null.
        ListView listView = null;
        try {
            // AlertDialog 和 （AppCompatDialog and android.app.AlertDialog）module 下的 getListView 返回值类型不同，需要使用反射获取方法
            // 获取 AlertDialog 的 getListView 方法
            Method getListView = dialog.getClass().getMethod("getListView");
            // 使用反射调用 getListView 方法
            listView = (ListView) getListView.invoke(dialog);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
        return listView;

    }


}
