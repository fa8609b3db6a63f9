package com.mivorio.dev794332.app950418;

/**
 * Stand-in for the start-up of the third-party ad and analytics SDKs: there are none to start.
 */
final class AppStartup {
    static void start() {
    }
}
