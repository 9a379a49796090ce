package com.firebase.client;

import java.util.concurrent.ScheduledFuture;

/**
 * Schedules runnables, either after a delay or right away.
 */
public interface Scheduler {

    /**
     * The delay is in milliseconds; the returned future can cancel the task.
     */
    ScheduledFuture schedule(Runnable runnable, long milliseconds);

    void scheduleNow(Runnable runnable);

    void shutdown();

    void restart();
}
