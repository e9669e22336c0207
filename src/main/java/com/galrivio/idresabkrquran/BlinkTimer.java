/*
 * Repeats a task every 500 ms on the creating thread's looper: start() posts the first tick one
 * interval later, and each tick reposts itself until stop().
 */
package com.galrivio.idresabkrquran;

import android.os.Handler;

/**
 * Runs a task every half second on the thread that created it, from start() until stop().
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler();
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // This catches a tick that was already dequeued when stop() ran.
            if (!running) return;
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Without this, a second start() would queue a second chain of ticks.
        if (running) return;
        running = true;
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
