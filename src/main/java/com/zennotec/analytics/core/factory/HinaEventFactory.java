/*
 * Builds analytics events and hands them to the cache and the upload task. newEvent drops an event
 * when the config is missing, the SDK is disabled or the name is blacklisted, then checks property
 * types, merges common properties from the registered callback, passes the event to a linked chain
 * of property assemblers, notifies listeners and writes its JSON to the cache. It then picks an
 * instant flush, an immediate flush or a delayed one. The chain is shared singleton state, and
 * newEvent, register and unregister synchronize on the same instance, so the chain does not change
 * while an event is assembled.
 */
package com.zennotec.analytics.core.factory;

import android.text.TextUtils;

import com.zennotec.analytics.HinaContext;
import com.zennotec.analytics.common.install.HinaLibManager;
import com.zennotec.analytics.common.listener.HinaEventListener;
import com.zennotec.analytics.common.utils.EventDataUtils;
import com.zennotec.analytics.common.utils.JsonUtils;
import com.zennotec.analytics.common.utils.LogUtils;
import com.zennotec.analytics.core.factory.assemble.BaseEventAssemble;
import com.zennotec.analytics.core.factory.assemble.DefaultPropertiesAssemble;
import com.zennotec.analytics.core.factory.assemble.EventTimeAssemble;
import com.zennotec.analytics.core.factory.assemble.LibPropertyAssemble;
import com.zennotec.analytics.core.factory.assemble.PluginPropertyAssemble;
import com.zennotec.analytics.core.factory.assemble.PresetPropertyAssemble;
import com.zennotec.analytics.core.factory.assemble.ProtocolPropertyAssemble;
import com.zennotec.analytics.core.factory.assemble.ReferrerAssemble;
import com.zennotec.analytics.core.factory.assemble.SessionPropertyAssemble;
import com.zennotec.analytics.core.factory.assemble.UserPropertyAssemble;
import com.zennotec.analytics.core.task.HinaEventConsume;

import java.util.List;

import org.json.JSONObject;

public class HinaEventFactory {
    /**
     * Head node of the assembler chain; register appends behind it and unregister only compares
     * successors, so the head itself is never removed.
     */
    BaseEventAssemble baseEventAssemble = new DefaultPropertiesAssemble();

    /**
     * The instance is created once, when getInstance first causes Holder to be loaded.
     */
    private static class Holder {
        private static final HinaEventFactory INSTANCE = new HinaEventFactory();
    }

    public static HinaEventFactory getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Registration order fixes the chain order behind the head: lib, user, session, preset,
     * referrer, event time, protocol, then plugin properties.
     */
    private HinaEventFactory() {
        registerPropertyInterceptor(new LibPropertyAssemble());
        registerPropertyInterceptor(new UserPropertyAssemble());
        registerPropertyInterceptor(new SessionPropertyAssemble());
        registerPropertyInterceptor(new PresetPropertyAssemble());
        registerPropertyInterceptor(new ReferrerAssemble());
        registerPropertyInterceptor(new EventTimeAssemble());
        registerPropertyInterceptor(new ProtocolPropertyAssemble());
        registerPropertyInterceptor(new PluginPropertyAssemble());
    }


    public synchronized void newEvent(String eventName, String type, JSONObject properties) {
        try {
            if (HinaContext.getInstance().getHinaConfig() == null) {
                return;
            }
            if (HinaContext.getInstance().getHinaConfig().isDisableSDK()) {
                return;
            }

            //初始化一个事件
            HinaEvent hinaEvent = new HinaEvent();
            hinaEvent.setEventName(eventName);
            hinaEvent.setType(type);
            // Only track-type events have their name checked, and only they can be blacklisted or
            // marked instant.
            if (hinaEvent.isTrack()) {
                EventDataUtils.assertEventName(eventName);
            }
            if (isBlackListEvent(hinaEvent)) {
                return;
            }
            //校验事件属性的数据类型
            EventDataUtils.assertPropertyTypes(properties);
            //克隆事件属性
            JSONObject clone = JsonUtils.cloneJsonObject(properties);
            // getCommonProperties returns null when no callback is registered or when the callback
            // or its type check throws.
            JSONObject commonProperties = JsonUtils.cloneJsonObject(getCommonProperties());
            JsonUtils.mergeDistinctProperty(commonProperties, clone);
            hinaEvent.setProperties(clone);

            //通过事件处理器链表进行拦截器属性的添加
            baseEventAssemble.assemble(hinaEvent);

            //通知监听器
            notifyEventListener(hinaEvent);

            // 1 marks an event named in the instant list; the flag is passed to insertEventData
            // and picks the upload path below.
            int instantFlag = isInstantListEvent(hinaEvent) ? 1 : 0;

            //缓存数据到数据库
            boolean isCache = HinaLibManager.getInstance().
                    insertEventData(hinaEvent.toJsonObject().toString(), instantFlag,
                            HinaContext.getInstance().getHinaConfig().getMaxCacheSize());

            // Instant events flush at once. Otherwise a cached, non-immediate event flushes now
            // only if queryEventCount(2) exceeds flushPendSize: with a pend size of 100, a count
            // of 101 flushes while 100 waits flushInterval. Track-immediately events, and those
            // for which insertEventData returned false, flush at once.
            if (instantFlag == 1) {
                HinaEventConsume.getInstance().flushInstant();
            } else if (!hinaEvent.isTrackImmediately() && isCache) {
                //缓存条数超过阈值时立即发送
                if (HinaLibManager.getInstance().queryEventCount(2) > HinaContext.getInstance().getHinaConfig().getFlushPendSize()) {
                    HinaEventConsume.getInstance().flush();
                } else {//延时flushInterval毫秒执行发送
                    long flushInterval = HinaContext.getInstance().getHinaConfig().getFlushInterval();
                    HinaEventConsume.getInstance().flushDelayed(flushInterval);
                }
            } else {
                //立即发送
                HinaEventConsume.getInstance().flush();
            }

        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * 是否是立即上传事件
     */
    public boolean isInstantListEvent(HinaEvent event) {
        // True only for a track-type event with a non-empty name found in the config's instant
        // list; the config must be non-null, which newEvent checks first.
        List<String> listInstantEvents = HinaContext.getInstance().getHinaConfig().getListInstantEvents();
        if (event != null && listInstantEvents != null && event.isTrack() && !TextUtils.isEmpty(event.getEventName())) {
            return listInstantEvents.contains(event.getEventName());
        }
        return false;
    }

    /**
     * 是否是黑名单过滤的事件
     */
    public boolean isBlackListEvent(HinaEvent event) {
        // Same test as isInstantListEvent, against the blacklist; a null list blocks nothing.
        List<String> listBlackEvents = HinaContext.getInstance().getHinaConfig().getListBlackEvents();
        if (event != null && listBlackEvents != null && event.isTrack() && !TextUtils.isEmpty(event.getEventName())) {
            return listBlackEvents.contains(event.getEventName());
        }
        return false;
    }

    /**
     * 获取公共属性
     */
    public JSONObject getCommonProperties() {
        // Hands back the callback's own object once its value types pass assertPropertyTypes; any
        // exception is logged and turns into null.
        try {
            if (HinaContext.getInstance().getCommonPropertiesCallBack() != null) {
                JSONObject object = HinaContext.getInstance().getCommonPropertiesCallBack().getCommonProperties();
                EventDataUtils.assertPropertyTypes(object);
                return object;
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
        return null;
    }

    /**
     * 通知事件接口
     */
    private void notifyEventListener(HinaEvent event) {
        try {
            // Only track-type events reach listeners; the try sits outside the loop, so an
            // exception from one listener means the later listeners miss that event.
            if (HinaContext.getInstance().getEventListenerList() != null && event.isTrack()) {
                for (HinaEventListener listener : HinaContext.getInstance().getEventListenerList()) {
                    listener.trackEvent(event.toJsonObject());
                }
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * Walks to the tail and links the interceptor there, so interceptors sit in registration
     * order; null is ignored.
     */
    public synchronized void registerPropertyInterceptor(BaseEventAssemble interceptor) {
        // 若为null，不注册该拦截器
        if (interceptor == null) {
            return;
        }
        BaseEventAssemble temp = baseEventAssemble;
        // 将拦截器插入到链表最后
        while (temp.mNext != null) {
            temp = temp.mNext;
        }
        temp.setNext(interceptor);
    }


    /**
     * Unlinks the first node identical to the interceptor by pointing its predecessor past it;
     * null, or an interceptor not in the chain, leaves the chain unchanged.
     */
    public synchronized void unregisterPropertyInterceptor(BaseEventAssemble interceptor) {
        // 若为null，不进行任何注销操作
        if (interceptor == null) {
            return;
        }
        BaseEventAssemble temp = baseEventAssemble;
        while (temp.mNext != null) {
            if (temp.mNext == interceptor) {
                temp.mNext = interceptor.mNext;
                break;
            }
            temp = temp.mNext;
        }
    }


}
