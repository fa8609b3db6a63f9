/*
 * Inherits AudioCacheSaver's foreground onCreate and its reply, and replaces only the request
 * handling.
 */
package com.mivorio.dev794332.app950418;

import android.content.Intent;

import java.io.File;

/**
 * Marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME and saves that file, for a
 * download that finished after the service had switched to another cache file. Runs in the
 * foreground as AudioCacheSaver does; the reply echoes the request's extras (AUTOPLAY...).
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.KEY");
        String reply = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findRegisteredMap(fileName);
            if (map == null) {
                // A map loaded here is not registered, so the update reaches only the file. A
                // missing file makes load throw, and the reply is ERROR.
                map = AudioCacheMap.load(this, fileName);
            }
            // Only the file's name is stored, since getPath rebuilds the full path under the cache
            // directory. Example: a PATH of <cache>/audio/x_song.mp3 stores x_song.mp3.
            map.setFileName(key, new File(intent.getStringExtra("com.mivorio.dev794332.app950418.extra.PATH")).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, fileName);
        } catch (Exception e) {
            e.printStackTrace();
            reply = "ERROR";
        }
        reply("com.mivorio.dev794332.app950418.AudioCacheUpdater.broadcast." + reply, intent);
    }
}
