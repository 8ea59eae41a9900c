/*
 * Runs each load on the IntentService worker thread, one intent at a time, and reports to the rest
 * of the app through LocalBroadcastManager. Callers must put the cache file name under
 * AudioCacheSaver's FILENAME extra. The merge flag is only passed through; nothing here acts on
 * it.
 */
package com.evretec.slapping.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file named by FILENAME into the map published under that name
 * (AudioCacheService.getCache), or publishes it there when there is none. It broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME and the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_MERGE_AND_DELETE = "com.evretec.slapping.sounds.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        try {
            // A missing file raises FileNotFoundException, which is caught before the general
            // IOException so it reports FILE_NOT_FOUND rather than ERROR.
            AudioCacheMap loaded = AudioCacheMap.load(this, fileName);
            AudioCacheMap existing = AudioCacheService.getCache(fileName);
            if (existing != null) {
                // The records made since the load started are newer than the saved ones.
                existing.addMissing(loaded);
            } else {
                AudioCacheService.putCache(fileName, loaded);
            }
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action ends in the result word, so a receiver registers for each of the three
        // actions it cares about.
        Intent broadcast = new Intent("com.evretec.slapping.sounds.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
