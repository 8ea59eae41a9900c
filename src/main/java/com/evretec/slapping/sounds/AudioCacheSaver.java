/*
 * Saves one named collection's in-memory cache to disk on the IntentService worker and reports the
 * outcome as a local broadcast whose action ends in the result. Its static startForeground is
 * shared with AudioCacheUpdater, so both show the same notification under the same id.
 */
package com.evretec.slapping.sounds;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map published under its FILENAME (AudioCacheService.getCache) to the app's
 * private file of that name, and broadcasts SAVED or ERROR with the name. It is started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.evretec.slapping.sounds.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs on every creation, before any intent is handled, so the foreground
        // notification is up as soon as the service exists.
        startForeground(this);
    }

    /** Shows the notification that a service started with startForegroundService must show. */
    static void startForeground(final Service service) {
        service.startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.status_saving))
                        .build());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // It starts as ERROR so that a missing map and a failed write report the same way.
        String result = "ERROR";
        if (map != null) {
            try {
                // Nothing is written when no map is published under the name, so an earlier file
                // stays as it was.
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.evretec.slapping.sounds.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
