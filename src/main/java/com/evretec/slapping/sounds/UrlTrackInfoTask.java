package com.evretec.slapping.sounds;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track's file, executed with its url or path.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String, AbstractAudioFileInfo> {
    private final AudioFileInfoReceiver receiver;

    public UrlTrackInfoTask(final AudioFileInfoReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    AbstractAudioFileInfo read(final String url) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        if (URLUtil.isNetworkUrl(url)) {
            retriever.setDataSource(url, new HashMap<String, String>());
        } else {
            retriever.setDataSource(url);
        }
        return readTags(retriever);
    }

    @Override
    void onRead(final AbstractAudioFileInfo info) {
        receiver.onReceive(info);
    }

    @Override
    void onFailed(final String message) {
        receiver.onError(message);
    }
}
