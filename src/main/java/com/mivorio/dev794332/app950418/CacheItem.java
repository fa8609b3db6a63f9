/*
 * Holds the state of one audio cache entry in plain public fields that callers read and set
 * directly.
 */
package com.mivorio.dev794332.app950418;

import java.io.Serializable;

/**
 * One entry of the audio cache: the file it is kept in, whether that file is downloaded, and the
 * item's status and download progress. Saved with its AudioCacheMap, so it is Serializable.
 */
public class CacheItem implements Serializable {
    /**
     * Kept fixed so that saved entries stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /** Where an item stands: its download, or its playback while it is the current track. */
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /** The file's name in the cache directory, "" until one is chosen. */
    public String fileName = "";
    public boolean downloaded;
    public Status status = Status.NONE;
    /**
     * Download progress; a new item starts at 0.
     */
    public int progress;

    /** An item with no file and status NONE, for when there is no cache to ask. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
