package com.evretec.slapping.sounds;

/**
 * How remote tracks are played.
 */
public enum PlaybackMode {
    /** Played from their url as they arrive. */
    STREAM
}
