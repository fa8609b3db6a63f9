/*
 * Handles requests one at a time on the IntentService worker thread. Each request is answered with
 * exactly one local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.mivorio.dev794332.app950418;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME and registers its map under that name
 * (AudioCacheService.registerMap) before replying; the reply echoes the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.FILENAME");
        String reply = "LOADED";
        try {
            // The map is registered before the broadcast, so a receiver of LOADED can already find
            // it with findRegisteredMap.
            AudioCacheService.registerMap(fileName, AudioCacheMap.load(this, fileName));
        } catch (FileNotFoundException e) {
            reply = "FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            reply = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev794332.app950418.AudioCacheLoader.broadcast." + reply)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
