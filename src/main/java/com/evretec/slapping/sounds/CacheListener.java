package com.evretec.slapping.sounds;

/**
 * A screen's listener for the status changes of cached audio.
 */
interface CacheListener extends StatusListener {
}
