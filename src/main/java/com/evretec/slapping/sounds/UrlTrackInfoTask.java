/*
 * Reads title, artist, album and year from a track's file in the background and reports them to an
 * AudioFileInfoReceiver.
 */
package com.evretec.slapping.sounds;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track's file, executed with its url or path.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String, AbstractAudioFileInfo> {
    public UrlTrackInfoTask(final AudioFileInfoReceiver receiver) {
        super(receiver);
    }

    @Override
    AbstractAudioFileInfo read(final String url) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Network urls use the overload that takes request headers, here none; anything else is
        // treated as a local path.
        if (URLUtil.isNetworkUrl(url)) {
            retriever.setDataSource(url, new HashMap<String, String>());
        } else {
            retriever.setDataSource(url);
        }
        return readTags(retriever);
    }
}
