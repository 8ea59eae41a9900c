package com.evretec.slapping.sounds;

/**
 * Gets the result of an AssetTrackInfoTask or UrlTrackInfoTask.
 */
public interface AudioFileInfoReceiver {
    void onReceive(AbstractAudioFileInfo fileInfo);

    void onError(String message);
}
