package com.evretec.slapping.sounds;

/**
 * Gets the result of a StreamMetadataTask.
 */
public interface StreamMetadataReceiver {
    void onReceive(StreamMetadata metadata);

    void onError(String message);
}
