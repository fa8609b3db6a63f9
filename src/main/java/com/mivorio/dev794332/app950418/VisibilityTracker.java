/*
 * Holds one process-wide foreground flag, set and read through static methods.
 */
package com.mivorio.dev794332.app950418;

import android.content.Context;

/**
 * Remembers whether the app is in the foreground.
 */
final class VisibilityTracker {
    /**
     * volatile, so a change made on one thread is seen by readers on others.
     */
    private static volatile boolean inForeground;

    static void onForeground() {
        inForeground = true;
    }

    static void onBackground(Context ctx) {
        inForeground = false;
    }

    static boolean isInForeground() {
        return inForeground;
    }
}
