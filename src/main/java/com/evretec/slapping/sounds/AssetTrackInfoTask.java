package com.evretec.slapping.sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, executed with its AssetFileDescriptor, which it closes.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, AbstractAudioFileInfo> {
    private final AudioFileInfoReceiver receiver;

    public AssetTrackInfoTask(final AudioFileInfoReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected AbstractAudioFileInfo doInBackground(final AssetFileDescriptor... fds) {
        try (AssetFileDescriptor fd = fds[0]) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            error = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(final AbstractAudioFileInfo info) {
        if (info != null) {
            receiver.onReceive(info);
        } else {
            receiver.onError(error);
        }
    }
}
