/*
 * Holds the five text tags a track-info task reads from one audio file.
 */
package com.evretec.slapping.sounds;

/**
 * The tags read from an audio file; a missing tag is null.
 */
public class AbstractAudioFileInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
}
