/*
 * Installs one process-wide uncaught-exception handler that chains to whatever default handler was
 * set before it. addExceptionListener calls install itself, so a listener always lands on the
 * installed instance, even if nothing installed it earlier. On a crash the handler first stores a
 * crash event built from the full printed stack trace. It then notifies listeners in the order
 * they were added. Last, it passes the throwable to the earlier handler, so that handler's own
 * behavior still runs.
 */
package com.zennotec.analytics.autotrack;

import com.zennotec.analytics.HinaConfig;
import com.zennotec.analytics.HinaContext;
import com.zennotec.analytics.common.utils.LogUtils;
import com.zennotec.analytics.core.exception.ItemExceptionHandler;
import com.zennotec.analytics.core.factory.HinaEventFactory;

import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's uncaught-exception handler while auto-track runs: it records H_AppCrashed when crash
 * tracking is on, tells its listeners, then hands the exception to the handler before it.
 */
public class AutoTrackExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * The single installed instance. It is written only under the class lock in install, so a
     * second install keeps the first handler instead of chaining the handler to itself.
     */
    private static volatile AutoTrackExceptionHandler installed;
    /**
     * The default handler present at install time. It is null when none was set, and then the
     * crash goes nowhere further.
     */
    private final Thread.UncaughtExceptionHandler previous;
    /**
     * Copy-on-write, so listeners can be added from any thread while a crash is iterating over
     * them.
     */
    private final List<ItemExceptionHandler> listeners = new CopyOnWriteArrayList<>();

    private AutoTrackExceptionHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    /** Becomes the default uncaught-exception handler, once. */
    public static synchronized void install() {
        if (installed == null) {
            installed = new AutoTrackExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }

    public static synchronized void addExceptionListener(ItemExceptionHandler listener) {
        // Runs install first if needed, so installed is never null on the next line.
        install();
        installed.listeners.add(listener);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            HinaConfig config = HinaContext.getInstance().getHinaConfig();
            // No crash event is stored when the config is missing or crash tracking is off, but
            // the listeners below are still notified.
            if (config != null && config.isTrackAppCrashEnable()) {
                StringWriter trace = new StringWriter();
                throwable.printStackTrace(new PrintWriter(trace));
                JSONObject properties = new JSONObject();
                properties.put("H_app_crashed_reason", trace.toString());
                // stored at once: the process is going down
                HinaEventFactory.getInstance().newEvent("H_AppCrashed", "track", properties);
            }
            for (ItemExceptionHandler listener : listeners) {
                listener.uncaughtException(thread, throwable);
            }
        } catch (Exception e) {
            // A failure while recording or notifying is logged and swallowed, so the earlier
            // handler is still reached.
            LogUtils.printStackTrace(e);
        }
        // This call sits outside the try, so the earlier handler gets the throwable even when
        // recording or a listener fails.
        if (previous != null) previous.uncaughtException(thread, throwable);
    }
}
