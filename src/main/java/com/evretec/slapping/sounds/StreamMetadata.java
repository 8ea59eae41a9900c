/*
 * Holds the listener counts, bitrate, stream status and song title parsed from one SHOUTcast
 * status page; a fresh instance has zero counts and an empty title.
 */
package com.evretec.slapping.sounds;

/**
 * What a SHOUTcast server tells of its stream.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** 0 while the stream is offline. */
    public int status;
    public int currentListeners;
    public int listenerCapacity;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /** The one instance that stands for no metadata. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
