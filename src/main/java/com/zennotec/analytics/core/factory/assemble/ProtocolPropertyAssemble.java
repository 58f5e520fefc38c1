/*
 * Converts properties to their wire form. H_time is always taken out of the properties, and when
 * it is a Date it replaces the event's time. Other Date values become text in a fixed pattern and
 * locale.
 */
package com.zennotec.analytics.core.factory.assemble;

import com.zennotec.analytics.common.utils.LogUtils;
import com.zennotec.analytics.common.utils.TimeUtils;
import com.zennotec.analytics.core.factory.HinaEvent;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The wire form: H_time becomes the event's time, and other dates become text.
 */
public class ProtocolPropertyAssemble extends BaseEventAssemble {
    @Override
    public void process(HinaEvent event) {
        try {
            JSONObject properties = event.getProperties();
            // Because H_time is removed first, it never reaches the stored properties, even when
            // it is not a Date and the time stays unchanged.
            Object time = properties.remove("H_time");
            if (time instanceof Date) event.setTime(((Date) time).getTime());
            // Date keys are collected first and rewritten in a second pass, so the object is not
            // written while its keys are iterated.
            List<String> dates = new ArrayList<>();
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (properties.opt(key) instanceof Date) dates.add(key);
            }
            // Millisecond precision in the device's default time zone; the fixed locale keeps the
            // digits independent of the device's language.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", TimeUtils.SDK_LOCALE);
            for (String key : dates) {
                properties.put(key, format.format((Date) properties.get(key)));
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }
}
