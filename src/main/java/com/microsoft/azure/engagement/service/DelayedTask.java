package com.microsoft.azure.engagement.service;

import android.os.Handler;

/**
 * A task that TaskScheduler runs once after a delay. It counts as scheduled from then until it
 * runs or is cancelled; scheduling it again replaces the earlier run.
 */
abstract class DelayedTask implements Runnable {

    private Handler handler;

    private final Runnable runner = new Runnable() {
        @Override
        public final void run() {
            handler = null;
            DelayedTask.this.run();
        }
    };

    @Override
    public abstract void run();

    final void schedule(final Handler handler, final long delayMillis) {
        cancel();
        this.handler = handler;
        handler.postDelayed(runner, delayMillis);
    }

    public final boolean isScheduled() {
        return handler != null;
    }

    public final void cancel() {
        if (handler != null) {
            handler.removeCallbacks(runner);
            handler = null;
        }
    }
}
