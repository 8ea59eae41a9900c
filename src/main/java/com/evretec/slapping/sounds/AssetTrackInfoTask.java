/*
 * Reads the tags of a bundled asset by pointing a MediaMetadataRetriever at the asset's bytes and
 * passing it to readTags.
 */
package com.evretec.slapping.sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, executed with its AssetFileDescriptor, which it closes.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, AbstractAudioFileInfo> {
    public AssetTrackInfoTask(final AudioFileInfoReceiver receiver) {
        super(receiver);
    }

    @Override
    AbstractAudioFileInfo read(final AssetFileDescriptor asset) throws IOException {
        try (AssetFileDescriptor fd = asset) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Assets sit inside the package file, so the offset and length pick out just this
            // track's bytes.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        }
    }
}
