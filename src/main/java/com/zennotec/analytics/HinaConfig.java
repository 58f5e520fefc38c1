package com.zennotec.analytics;

import java.util.List;

import javax.net.ssl.SSLSocketFactory;

/**
 * 初始化的配置类
 */
public class HinaConfig {

    /**
     * 是否触发 Fragment 的页面离开事件
     */
    private boolean mTrackFragmentPageLeaveEnable = false;

    /**
     * 关闭 SDK
     */
    private boolean mDisableSDK;
    /**
     * 开启日志输出
     */
    private final boolean mEnableLog;
    /**
     * 关闭 AndroidId 的获取
     */
    private final boolean mDisableAndroidId;
    /**
     * 设置要上传的 Server Url
     */
    private String mServerUrl;

    /**
     * 注册的 Https 证书校验
     */
    private SSLSocketFactory mSslSocketFactory;
    /**
     * 数据实时上传的间隔，单位毫秒，默认为15000毫秒(15秒)，最小间隔为5000毫秒
     */
    int mFlushInterval;
    /**
     * 设置缓存事件，默认为100条，最小条件为50条
     */
    int mFlushPendSize;
    /**
     * 上传策略，默认为 31
     */
    int mNetworkTypePolicy;
    /**
     * 自动采集事件类型
     */
    int mAutoTrackEventType;
    /**
     * 设置哪些事件实时上传
     */
    private List<String> mListInstantEvents;
    /**
     * 设置事件名称黑名单
     */
    private List<String> mListBlackEvents;
    /**
     * 是否开启会话
     */
    boolean mEnableSession;
    /**
     * 单次会话时长
     */
    int mEventSessionTimeout;

    /**
     * 是否打通 App 和 H5
     */
    boolean mAutoTrackWebViewEnable;
    /**
     * 是否打开 Push 相关事件
     */
    boolean mAutoTrackPushEnable;
    /**
     * 是否触发 Crash 事件
     */
    boolean mTrackAppCrashEnable;
    /**
     * 是否开启页面离开事件
     */
    boolean mTrackPageLeaveEnable;
    /**
     * 忽略页面离开事件的页面
     */
    List<Class<?>> mIgnorePageLeave;

    /**
     * 本地缓存上限，默认:32M
     */
    long mMaxCacheSize;

    /**
     * The lists are stored by reference. Later changes to the caller's list, or to the Builder's
     * list, show up in this config.
     */
    HinaConfig(Builder builder) {
        this.mServerUrl = builder.mServerUrl;
        this.mSslSocketFactory = builder.mSslSocketFactory;
        this.mDisableSDK = builder.mDisableSDK;
        this.mEnableLog = builder.mEnableLog;
        this.mDisableAndroidId = builder.mDisableAndroidId;
        this.mFlushInterval = builder.mFlushInterval;
        this.mFlushPendSize = builder.mFlushPendSize;
        this.mMaxCacheSize = builder.mMaxCacheSize;
        this.mNetworkTypePolicy = builder.mNetworkTypePolicy;
        this.mAutoTrackEventType = builder.mAutoTrackEventType;
        this.mListInstantEvents = builder.mListInstantEvents;
        this.mListBlackEvents = builder.mListBlackEvents;
        this.mEnableSession = builder.mEnableSession;
        this.mEventSessionTimeout = builder.mEventSessionTimeout;
        this.mAutoTrackWebViewEnable = builder.mAutoTrackWebViewEnable;
        this.mAutoTrackPushEnable = builder.mAutoTrackPushEnable;
        this.mTrackAppCrashEnable = builder.mTrackAppCrashEnable;
        this.mTrackPageLeaveEnable = builder.mTrackPageLeaveEnable;
        this.mTrackFragmentPageLeaveEnable = builder.mTrackFragmentPageLeaveEnable;
        this.mIgnorePageLeave = builder.mIgnorePageLeave;


    }

    @Override
    public String toString() {
        return "HinaConfig{" +
                "mDisableSDK=" + mDisableSDK +
                ", mEnableLog=" + mEnableLog +
                ", mDisableAndroidId=" + mDisableAndroidId +
                ", mServerUrl='" + mServerUrl + '\'' +
                ", mSslSocketFactory=" + mSslSocketFactory +
                ", mFlushInterval=" + mFlushInterval +
                ", mFlushPendSize=" + mFlushPendSize +
                ", mMaxCacheSize=" + mMaxCacheSize +
                ", mNetworkTypePolicy=" + mNetworkTypePolicy +
                ", mAutoTrackEventType=" + mAutoTrackEventType +
                ", mListInstantEvents=" + mListInstantEvents +
                ", mListBlackEvents=" + mListBlackEvents +
                ", mEnableSession=" + mEnableSession +
                ", mEventSessionTimeout=" + mEventSessionTimeout +
                ", mAutoTrackWebViewEnable=" + mAutoTrackWebViewEnable +
                ", mAutoTrackPushEnable=" + mAutoTrackPushEnable +
                ", mTrackAppCrashEnable=" + mTrackAppCrashEnable +
                ", mTrackPageLeaveEnable=" + mTrackPageLeaveEnable +
                ", mTrackFragmentPageLeaveEnable=" + mTrackFragmentPageLeaveEnable +
                ", mIgnorePageLeave=" + mIgnorePageLeave +
                '}';
    }

    public static class Builder {
        private boolean mDisableSDK;
        private boolean mEnableLog;
        private boolean mDisableAndroidId;
        private String mServerUrl;
        private SSLSocketFactory mSslSocketFactory;
        /**
         * The default is 15000 ms. setFlushInterval can only raise values below 5000 to 5000.
         */
        private int mFlushInterval = 15 * 1000;
        private int mFlushPendSize = 100;
        /**
         * The default is 32 * 1024 * 1024 = 33554432 bytes.
         */
        private long mMaxCacheSize = 32 * 1024 * 1024L;
        int mNetworkTypePolicy = 31;
        /**
         * The default is 0, so isAutoTrackEnabled is false until types are set.
         */
        int mAutoTrackEventType;
        private List<String> mListInstantEvents;
        private List<String> mListBlackEvents;
        private boolean mEnableSession;
        /**
         * The default is 0 unless setEventSessionTimeout is called.
         */
        private int mEventSessionTimeout;

        private boolean mAutoTrackWebViewEnable;
        private boolean mAutoTrackPushEnable;
        private boolean mTrackAppCrashEnable;
        private boolean mTrackPageLeaveEnable;
        private boolean mTrackFragmentPageLeaveEnable;
        private List<Class<?>> mIgnorePageLeave;

        /**
         * 设置是否开启 SDK
         *
         * @param disableSDK true 关闭 SDK
         * @return Builder
         */
        public Builder disableSDK(boolean disableSDK) {
            this.mDisableSDK = disableSDK;
            return this;
        }

        /**
         * 设置是否开启 Log
         *
         * @param enableLog 是否开启 Log
         * @return Builder
         */
        public Builder enableLog(boolean enableLog) {
            this.mEnableLog = enableLog;
            return this;
        }

        /**
         * 关闭 AndroidId 采集
         *
         * @param disableAndroidId 是否关闭 AndroidId
         * @return Builder
         */
        public Builder disableAndroidId(boolean disableAndroidId) {
            this.mDisableAndroidId = disableAndroidId;
            return this;
        }

        /**
         * 数据接收端的地址
         *
         * @param serverUrl 数据接收端的地址
         * @return Builder
         */
        public Builder setServerUrl(String serverUrl) {
            this.mServerUrl = serverUrl;
            return this;
        }

        /**
         * 数据发送到服务器的的证书
         *
         * @param sslSocketFactory 数据发送到服务器的的证书
         * @return Builder
         */
        public Builder setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
            this.mSslSocketFactory = sslSocketFactory;
            return this;
        }

        /**
         * 数据批量实时上传的间隔
         *
         * @param flushInterval flushInterval，单位:ms，需要>=5000
         * @return Builder
         */
        public Builder setFlushInterval(int flushInterval) {
            // This clamps to 5000 ms, so 1000 becomes 5000.
            this.mFlushInterval = Math.max(5000, flushInterval);
            return this;
        }

        /**
         * 设置缓存多大数量的事件时，进行入库
         *
         * @param flushPendSize flushPendSize，需要>=50
         * @return Builder
         */
        public Builder setFlushPendSize(int flushPendSize) {
            // This clamps to 50, so 10 becomes 50.
            this.mFlushPendSize = Math.max(50, flushPendSize);
            return this;
        }

        /**
         * 设置本地缓存的大小上限
         *
         * @param maxCacheSize maxCacheSize，单位:byte，默认 32MB，需要>=16MB
         * @return Builder
         */
        public Builder setMaxCacheSize(long maxCacheSize) {
            // This clamps to 16 * 1024 * 1024 = 16777216 bytes.
            this.mMaxCacheSize = Math.max(16 * 1024 * 1024L, maxCacheSize);
            return this;
        }

        /**
         * 选择哪些网络情况下发送数据
         *
         * @param networkType 网络类型的组合，默认为 31
         * @return Builder
         */
        public Builder setNetworkTypePolicy(int networkType) {
            this.mNetworkTypePolicy = networkType;
            return this;
        }

        /**
         * 设置 AutoTrack
         *
         * @param types 自动采集事件类型的组合：1 为 App 启动，2 为 App 退出，
         *              8 为页面浏览，4 为点击
         * @return Builder
         */
        public Builder setAutoTrackEventType(int types) {
            this.mAutoTrackEventType = types;
            return this;
        }

        /**
         * 配置哪些自定义事件采取实时发送
         *
         * @param eventNames eventNames 采取实时发送的事件名称
         * @return Builder
         */
        public Builder setListInstantEvents(List<String> eventNames) {
            this.mListInstantEvents = eventNames;
            return this;
        }

        /**
         * 配置黑名单事件
         *
         * @param eventNames eventNames 黑名单事件名称
         * @return Builder
         */
        public Builder setListBlackEvents(List<String> eventNames) {
            this.mListBlackEvents = eventNames;
            return this;
        }

        /**
         * 是否开启会话
         *
         * @param enableSession 是否开启会话
         * @return Builder
         */
        public Builder enableSession(boolean enableSession) {
            this.mEnableSession = enableSession;
            return this;
        }


        /**
         * 单次会话时长设置
         *
         * @param sessionTimeout 单次会话时长
         * @return Builder
         */
        public Builder setEventSessionTimeout(int sessionTimeout) {
            this.mEventSessionTimeout = sessionTimeout;
            return this;
        }

        /**
         * H5 打通
         *
         * @param autoTrackWebViewEnable true 允许
         * @return Builder
         */
        public Builder enableJSBridge(boolean autoTrackWebViewEnable) {
            this.mAutoTrackWebViewEnable = autoTrackWebViewEnable;
            return this;
        }

        /**
         * Push 打通
         *
         * @param autoTrackPushEnable true 允许
         * @return Builder
         */
        public Builder enablePushAutoTrack(boolean autoTrackPushEnable) {
            this.mAutoTrackPushEnable = autoTrackPushEnable;
            return this;
        }

        /**
         * 打开 AppCrash
         *
         * @return Builder
         */
        public Builder enableTrackAppCrash() {
            // This can only turn crash tracking on; the Builder has no call that sets it back to
            // false.
            this.mTrackAppCrashEnable = true;
            return this;
        }

        /**
         * 设置是否触发页面离开事件
         *
         * @param enablePageLeave 是否触发 Page 的 Leave 事件
         * @param enableFragment  是否触发 Fragment 的 Leave 事件
         * @return Builder
         */
        public Builder enableTrackPageLeave(boolean enablePageLeave, boolean enableFragment) {
            this.mTrackPageLeaveEnable = enablePageLeave;
            this.mTrackFragmentPageLeaveEnable = enableFragment;
            return this;
        }

        /**
         * 忽略特定的页面 Page Leave 事件
         *
         * @param pages 忽略 Leave 事件的页面
         * @return Builder
         */
        public Builder ignorePageLeave(List<Class<?>> pages) {
            // The list is kept by reference and may be null when this is never called;
            // getIgnorePageLeave then returns null.
            this.mIgnorePageLeave = pages;
            return this;
        }




        /**
         * 初始化 HinaConfig
         *
         * @return HinaConfig
         */
        public HinaConfig build() {
            return new HinaConfig(this);
        }
    }

    /**
     * 判断 SDK 是否关闭
     *
     * @return true 已关闭
     */
    public boolean isDisableSDK() {
        return mDisableSDK;
    }

    /**
     * 开启 SDK （默认）
     */
    public void enableSDK() {
        // mDisableSDK is the only Builder flag that can change after build; mEnableLog and
        // mDisableAndroidId are final.
        this.mDisableSDK = false;
    }

    /**
     * 关闭 SDK
     */
    public void disableSDK() {
        this.mDisableSDK = true;
    }

    /**
     * 判断是否开启 log
     *
     * @return true 开启 log
     */
    public boolean isEnableLog() {
        return mEnableLog;
    }

    /**
     * 是否禁用 androidId 获取
     *
     * @return true 禁用 androidId
     */
    public boolean isDisableAndroidId() {
        return mDisableAndroidId;
    }

    /**
     * 设置数据接收端 URL
     *
     * @param mServerUrl 数据接收端 URL
     */
    public void setServerUrl(String mServerUrl) {
        this.mServerUrl = mServerUrl;
    }

    /**
     * 获取数据接收端 URL
     *
     * @return 数据接收端 URL
     */
    public String getServerUrl() {
        return mServerUrl;
    }

    /**
     * 设置 https 证书校验
     *
     * @param mSslSocketFactory https 证书校验
     */
    public void setSSLSocketFactory(SSLSocketFactory mSslSocketFactory) {
        this.mSslSocketFactory = mSslSocketFactory;
    }

    /**
     * 返回 https 证书
     *
     * @return https 证书校验
     */
    public SSLSocketFactory getSSLSocketFactory() {
        return mSslSocketFactory;
    }

    /**
     * 设置数据 flush 间隔时长，单位毫秒
     *
     * @param mFlushInterval 数据 flush 间隔时长，单位毫秒
     */
    public void setFlushInterval(int mFlushInterval) {
        // Unlike Builder.setFlushInterval, this stores the value as given, with no 5000 ms floor.
        this.mFlushInterval = mFlushInterval;
    }

    /**
     * 数据实时上传的间隔
     *
     * @return 数据实时上传的间隔
     */
    public long getFlushInterval() {
        // The int field is widened to long on return.
        return mFlushInterval;
    }

    /**
     * 设置 flush 本地缓存数据条数，当达到该条数时， flush 数据。
     *
     * @param mFlushPendSize 本地缓存数据条数
     */
    public void setFlushPendSize(int mFlushPendSize) {
        // Unlike the Builder, this keeps values below 50 as given.
        this.mFlushPendSize = mFlushPendSize;
    }

    /**
     * 设置缓存事件，达到多少个时入库
     *
     * @return 缓存事件，达到多少个时入库
     */
    public int getFlushPendSize() {
        return mFlushPendSize;
    }

    /**
     * 设置入库缓存本地数据
     *
     * @param mMaxCacheSize 入库缓存本地数据 ,单位：byte
     */
    public void setMaxCacheSize(long mMaxCacheSize) {
        // Unlike the Builder, this keeps values below 16 MB as given.
        this.mMaxCacheSize = mMaxCacheSize;
    }

    /**
     * 入库缓存本地数据
     *
     * @return 入库缓存本地数据
     */
    public long getMaxCacheSize() {
        return mMaxCacheSize;
    }

    /**
     * 设置数据在不同网络下的上传策略。
     *
     * @param mNetworkTypePolicy 数据上传策略
     */
    public void setNetworkTypePolicy(int mNetworkTypePolicy) {
        this.mNetworkTypePolicy = mNetworkTypePolicy;
    }

    /**
     * 数据在不同网络下的上传策略
     *
     * @return 数据在不同网络下的上传策略
     */
    public int getNetworkTypePolicy() {
        return mNetworkTypePolicy;
    }

    /**
     * 配置哪些自定义事件采取实时发送
     *
     * @return 返回采取实时发送的自定义事件
     */
    public List<String> getListInstantEvents() {
        return mListInstantEvents;
    }

    /**
     * 配置哪些自定义事件采取实时发送
     *
     * @param mListInstantEvents 采取实时发送的自定义事件
     */
    public void setListInstantEvents(List<String> mListInstantEvents) {
        this.mListInstantEvents = mListInstantEvents;
    }

    /**
     * 配置黑名单事件
     *
     * @return 返回黑名单事件名称
     */
    public List<String> getListBlackEvents() {
        return mListBlackEvents;
    }

    /**
     * 配置黑名单事件
     *
     * @param mListBlackEvents 黑名单事件名称
     */
    public void setListBlackEvents(List<String> mListBlackEvents) {
        this.mListBlackEvents = mListBlackEvents;
    }

    /**
     * 是否开启会话
     *
     * @return 是否开启会话
     */
    public boolean isEnableSession() {
        return mEnableSession;
    }

    /**
     * 获取单次会话时长
     *
     * @return 单次会话时长
     */
    public int getEventSessionTimeout() {
        return mEventSessionTimeout;
    }

    /**
     * 设置 AutoTrack
     *
     * @param types 自动采集事件类型的组合：1 为 App 启动，2 为 App 退出，
     *              8 为页面浏览，4 为点击
     */
    public void setAutoTrackEventType(int types) {
        mAutoTrackEventType = types;
    }

    /**
     * 是否自动采集 App 启动事件
     *
     * @return true: 代表 App 启动事件会被触发
     */
    public boolean isAutoTrackAppStart() {
        // (x | 1) == x holds only when bit 1 is already set. With mask 12 the result is 13, which
        // differs from 12, so this returns false. The next three checks use bits 2, 8 and 4 the
        // same way.
        return (mAutoTrackEventType | 1) == mAutoTrackEventType;
    }

    /**
     * 是否自动采集 App 退出事件
     *
     * @return true: 代表 App 退出事件会被触发
     */
    public boolean isAutoTrackAppEnd() {
        return (mAutoTrackEventType | 2) == mAutoTrackEventType;
    }

    /**
     * 是否自动采集页面浏览事件
     *
     * @return true: 代表页面浏览事件会被触发
     */
    public boolean isAutoTrackAppScreen() {
        return (mAutoTrackEventType | 8) == mAutoTrackEventType;
    }

    /**
     * 是否自动采集点击事件
     *
     * @return true: 代表点击事件会被触发
     */
    public boolean isAutoTrackAppClick() {
        return (mAutoTrackEventType | 4) == mAutoTrackEventType;
    }

    /**
     * The test is sign-based, not a bit test. A mask with the top bit set is negative, so it
     * counts as disabled even when other bits are set.
     */
    public boolean isAutoTrackEnabled() {
        return mAutoTrackEventType > 0;
    }

    /**
     * This is true when eventType has any bit that the mask lacks. With mask 9 and eventType 4, 9
     * | 4 = 13, which differs from 9, so the type is ignored. With eventType 0 the result is
     * always false.
     */
    public boolean isAutoTrackEventTypeIgnored(int eventType) {
        return (eventType | mAutoTrackEventType) != mAutoTrackEventType;
    }

    /**
     * This only adds bits. Use disableAutoTrackEventType to remove them.
     */
    public void enableAutoTrackEventType(int eventType) {
        mAutoTrackEventType |= eventType;
    }

    /**
     * Bits are cleared only when every bit of eventType is already set. With mask 15 and eventType
     * 4 the mask becomes 11. With mask 12 and eventType 5, bit 1 is missing, so nothing changes
     * and bit 4 stays set. eventType 0 also changes nothing.
     */
    public void disableAutoTrackEventType(int eventType) {
        if (eventType != 0) {
            if (mAutoTrackEventType != 0) {
                if ((mAutoTrackEventType | eventType) == mAutoTrackEventType) {
                    mAutoTrackEventType = mAutoTrackEventType ^ eventType;
                }
            }
        }
    }

    /**
     * 返回是否开启打通 App 与 H5
     *
     * @return true 是开启打通。反之，false 没有被打开。
     */
    public boolean isAutoTrackWebViewEnable() {
        return mAutoTrackWebViewEnable;
    }

    public boolean isAutoTrackPushEnable() {
        return mAutoTrackPushEnable;
    }


    public boolean isTrackAppCrashEnable() {
        return mTrackAppCrashEnable;
    }

    public boolean isTrackPageLeaveEnable() {
        return mTrackPageLeaveEnable;
    }

    /**
     * Fragment leave events need both flags. Enabling only the fragment flag has no effect while
     * page leave is off.
     */
    public boolean isTrackFragmentPageLeaveEnable() {
        return mTrackPageLeaveEnable && mTrackFragmentPageLeaveEnable;
    }



    /**
     * 获取忽略页面离开事件的页面列表
     *
     * @return 忽略页面离开事件的页面列表
     */
    public List<Class<?>> getIgnorePageLeave() {
        return mIgnorePageLeave;
    }
}
