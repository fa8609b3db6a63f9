/*
 * Repeats a caller's tick every 500 ms on the main looper: start posts one self-rescheduling
 * Runnable, and stop removes it, so ticks run only between the two calls.
 */
package com.mivorio.dev794332.app950418;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop; the pages blink their
 * time display with it.
 */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reschedules itself after each tick, so only the removeCallbacks in stop ends the
            // chain.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Begins blinking; a second start does nothing. */
    void start() {
        if (running) return;
        running = true;
        handler.post(loop);
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
