package com.evretec.slapping.sounds;

/**
 * Gets the result of a StreamMetadataTask.
 */
public interface StreamMetadataReceiver extends TrackInfoTask.Receiver<StreamMetadata> {
}
