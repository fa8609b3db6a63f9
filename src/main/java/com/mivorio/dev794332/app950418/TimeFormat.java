/*
 * Builds the clock text shown by the play controls from a millisecond count.
 */
package com.mivorio.dev794332.app950418;

import java.util.Locale;

/**
 * Formats play times for the controls.
 */
final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on; 0 gives "0:00". */
    static String format(int millis) {
        // Truncates to whole seconds: 59999 gives 0:59, and 3725000 gives 1:02:05.
        int s = millis / 1000;
        if (s >= 3600) return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }
}
