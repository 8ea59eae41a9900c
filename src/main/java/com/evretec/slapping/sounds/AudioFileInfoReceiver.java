package com.evretec.slapping.sounds;

/**
 * Gets the result of an AssetTrackInfoTask or UrlTrackInfoTask.
 */
public interface AudioFileInfoReceiver extends TrackInfoTask.Receiver<AbstractAudioFileInfo> {
}
