/*
 * Names the stages of a playlist manager's load, expand and save jobs, each followed by its
 * possible outcomes.
 */
package com.mivorio.dev794332.app950418;

/**
 * Where a playlist manager's last job stands. Stored by its name in shared preferences, so the
 * names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
