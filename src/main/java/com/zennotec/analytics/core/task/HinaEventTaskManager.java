/*
 * Runs submitted tasks on one shared worker thread named hina_event_task, one at a time and in the
 * order they were submitted, so callers return at once and tasks never overlap.
 */
package com.zennotec.analytics.core.task;

import com.zennotec.analytics.common.utils.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Builds events one at a time, in the order they were asked for, off the caller's thread.
 */
public class HinaEventTaskManager {
    private static final HinaEventTaskManager INSTANCE = new HinaEventTaskManager();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "hina_event_task"));

    public static HinaEventTaskManager getInstance() {
        return INSTANCE;
    }

    public void runOnNewTask(Runnable task) {
        // Each task is wrapped so that an exception it throws is logged and the next queued task
        // still runs.
        executor.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
            }
        });
    }
}
