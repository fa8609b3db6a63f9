package com.mivorio.dev794332.app950418;

/**
 * How the pages play remote tracks, as chosen in the preferences.
 */
enum PlaybackType {
    /** Play over the network. */
    STREAM
}
