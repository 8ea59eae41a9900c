package com.evretec.slapping.sounds;

/**
 * The playback service that the soundboard screen binds and sends its commands to.
 */
public class SoundboardService extends AudioService {
}
