/*
 * Sets MivorioApplication's static foregroundListener to its notifyForegroundChanged method; until
 * init runs, that field keeps whatever it held before.
 */
package com.mivorio.dev794332.app950418;

import android.app.Application;

/**
 * Hooks the application's services together once it has started.
 */
final class AppServices {
    static void init(Application app) {
        // Foreground changes counted by the application reach the visibility tracker.
        MivorioApplication.foregroundListener = MivorioApplication::notifyForegroundChanged;
    }
}
