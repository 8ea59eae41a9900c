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
    protected AbstractAudioFileInfo doInBackground(final String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (URLUtil.isNetworkUrl(urls[0])) {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(urls[0]);
            }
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
