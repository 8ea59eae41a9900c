/*
 * Lets a download that belongs to another collection be written into that collection's cache, even
 * when the cache is not in memory. The worker finds the map, sets its file name, downloaded flag
 * and status, then saves. A published map is therefore changed in place, and its screen sees the
 * change at once.
 */
package com.evretec.slapping.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a collection other than the current one. SET_DOWNLOADED marks
 * the url in KEY as downloaded at PATH in the collection named by AUDIO_CACHE_FILENAME (the map
 * published under that name, or else its saved file), saves the collection, and broadcasts SAVED
 * or ERROR with all the extras it was given. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.evretec.slapping.sounds.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            // Any other action is ignored, and no broadcast is sent.
            return;
        }
        String fileName = intent.getStringExtra("com.evretec.slapping.sounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evretec.slapping.sounds.extra.KEY");
        String path = intent.getStringExtra("com.evretec.slapping.sounds.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // With no saved file yet, a new empty map of the current size is used, and the
                    // save below then creates the file.
                    map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                }
            }
            // Only the last part of PATH is kept, because the map rebuilds full paths from its own
            // directory.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.evretec.slapping.sounds.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra back lets the receiver match the reply to its request by key and
        // collection.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
