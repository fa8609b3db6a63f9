/*
 * Serves save requests one at a time on the IntentService worker thread. Each request looks up the
 * registered map by file name, writes it through AudioCacheMap.save, and is always answered with
 * one local broadcast. AudioCacheUpdater reuses its foreground setup and its reply.
 */
package com.mivorio.dev794332.app950418;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerMap) to that file. Started
 * with startForegroundService, so it runs in the foreground on O and later.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 26, a service started with startForegroundService must call startForeground
        // promptly, which needs a channel; older versions skip both steps.
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel is AudioCacheService's; creating it again changes nothing.
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.FILENAME");
        // The reply stays ERROR when no map is registered under the name or save throws; only a
        // completed save turns it into SAVED.
        String reply = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.findRegisteredMap(fileName);
            if (map != null) {
                map.save(this, fileName);
                reply = "SAVED";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        reply("com.mivorio.dev794332.app950418.AudioCacheSaver.broadcast." + reply, intent);
    }

    /** Sends the reply with the request's extras. */
    final void reply(String action, Intent request) {
        // putExtras copies the request's extras, including FILENAME, so a receiver can tell which
        // file the reply is about.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
