package com.microsoft.azure.engagement.service;

import android.content.Context;
import android.os.Handler;

/**
 * Runs a component's delayed tasks (DelayedTask) on the main thread, where the component's
 * state lives.
 */
final class TaskScheduler {

    private final Handler handler;
    private final String name;
    private final Logger logger = new Logger();

    TaskScheduler(final Context context, final String name) {
        this.handler = new Handler(context.getMainLooper());
        this.name = name;
    }

    final void schedule(final DelayedTask task, final long delayMillis) {
        logger.verbose(name + ": task scheduled in " + delayMillis + " ms");
        task.schedule(handler, delayMillis);
    }
}
