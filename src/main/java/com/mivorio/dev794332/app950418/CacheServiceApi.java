/*
 * Declares only the callback that tells listeners of cache status changes, keyed by the cache
 * entry's key.
 */
package com.mivorio.dev794332.app950418;

/**
 * The audio cache service as its clients see it, and the listener told of cache status changes.
 */
public interface CacheServiceApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
