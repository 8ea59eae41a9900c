/*
 * Callback that receives a url and its new cache status each time that status changes.
 */
package com.evretec.slapping.sounds;

/**
 * Told when the cache status of a url changes.
 */
public interface StatusListener {
    void onStatusChanged(String url, CacheItem.Status status);
}
