package com.zennotec.analytics.autotrack.utils;

public class ReferrerDataUtils {
    private static String mReferrerUrl;
    private static String mReferrerTitle;

    private static String mCurrentScreenUrl;
    private static String mCurrentScreenTitle;

    /**
     * Url and title keep separate timers, so their referrers can fall out of step. A start of 0
     * makes the first call always pass the 400 ms check, setting the referrer to the still-null
     * current value.
     */
    private static long mReferrerUrlTime = 0;
    private static long mReferrerTitleTime = 0;

    public static String getReferrerUrl() {
        return mReferrerUrl;
    }

    public static String getReferrerTitle() {
        return mReferrerTitle;
    }

    public static void setCurrentScreenUrl(String screenUrl) {
        // The previous screen becomes the referrer only if at least 400 ms passed since the last referrer update
        long interval = System.currentTimeMillis() - mReferrerUrlTime;
        if (interval >= 400) {
            mReferrerUrl = mCurrentScreenUrl;
            mReferrerUrlTime = System.currentTimeMillis();
        }
        // Runs even when the referrer is held, so a screen replaced within 400 ms of the last
        // referrer update never becomes a referrer.
        mCurrentScreenUrl = screenUrl;
    }

    public static String getCurrentScreenUrl() {
        return mCurrentScreenUrl;
    }

    public static void setCurrentScreenTitle(String screenTitle) {
        // The previous title becomes the referrer only if at least 400 ms passed since the last referrer update
        long interval = System.currentTimeMillis() - mReferrerTitleTime;
        if (interval >= 400) {
            mReferrerTitle = mCurrentScreenTitle;
            mReferrerTitleTime = System.currentTimeMillis();
        }
        mCurrentScreenTitle = screenTitle;
    }

    public static String getCurrentScreenTitle() {
        return mCurrentScreenTitle;
    }
}
