package com.evretec.slapping.sounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background read of a track's info. A subclass returns the info from doInBackground, or null
 * with error set, and hands it to its receiver in onPostExecute, which doesn't run after cancel.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    /** Why the read failed, when it did. */
    String error;

    /** The tags of the file that the retriever was given, then releases it. */
    static AbstractAudioFileInfo readTags(final MediaMetadataRetriever retriever) throws IOException {
        AbstractAudioFileInfo info = new AbstractAudioFileInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // MediaMetadataRetriever has no key for a comment tag, so description stays null and the
        // screen shows the playlist's own description.
        retriever.release();
        return info;
    }
}
