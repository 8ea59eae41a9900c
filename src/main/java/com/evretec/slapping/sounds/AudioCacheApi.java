/*
 * Declares the cache operations, keyed by remote url or file address, that a screen calls to start
 * or remove downloads and to read or update each cached track's record.
 */
package com.evretec.slapping.sounds;

import android.app.PendingIntent;

/**
 * What a screen asks of the audio cache: downloads of remote tracks and the statuses of their
 * cached files.
 */
public interface AudioCacheApi {
    boolean download(String fromUri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fileAddress);

    boolean deleteDownload(String fileAddress);

    String getCacheDirectory();

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    void setItemProgress(String fromUri, int progress);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemFlag(String fromUri, boolean downloaded);
}
