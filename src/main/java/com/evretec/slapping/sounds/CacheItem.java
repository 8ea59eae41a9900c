/*
 * A plain mutable record of one cached url whose fields callers read and write directly. A new
 * record starts at NONE, not downloaded, with progress 0.
 */
package com.evretec.slapping.sounds;

/**
 * The cache record of one remote url: its file, whether that file is downloaded, its status and
 * its playback progress.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    /**
     * Built once when the class loads, so every empty() call returns this same object, not a new
     * record.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public Status status = Status.NONE;
    /** The file's name in the cache directory; empty until one is given. */
    public String fileName = "";
    public int progress;

    /** The one record that stands for a url the cache doesn't hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
