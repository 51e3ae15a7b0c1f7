/*
 * The task runs when the first queued tick is reached, then each run reposts the same Runnable 500
 * ms later on the main looper.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.os.Handler;
import android.os.Looper;

/** Runs a task again and again on the main thread, every half second, until stopped. */
public class BlinkHelper {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkHelper(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposting after the task makes the interval count from the end of each run.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Clearing first means repeated start calls never leave two ticks in the queue.
        stop();
        handler.post(tick);
    }

    public void stop() {
        // Removes the queued tick, which ends the cycle.
        handler.removeCallbacks(tick);
    }
}
