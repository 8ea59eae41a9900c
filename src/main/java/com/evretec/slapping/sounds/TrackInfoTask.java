/*
 * Runs one read of track info off the main thread and reports back on the main thread.
 * doInBackground passes the first parameter to the subclass's read and turns a thrown IOException
 * or RuntimeException into the error text. onPostExecute then calls onReceive for a non-null
 * result and onError otherwise. readTags is the shared helper that fills AbstractAudioFileInfo
 * from a retriever whose data source is already set.
 */
package com.evretec.slapping.sounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background read of a track's info, executed with one parameter. A subclass reads the info,
 * and onPostExecute, which doesn't run after cancel, hands it to the receiver, or the reason it
 * couldn't be read.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    /** Gets the result of a TrackInfoTask. */
    public interface Receiver<R> {
        void onReceive(R info);

        void onError(String message);
    }

    private final Receiver<R> receiver;
    /**
     * Set on the worker thread and read in onPostExecute. It stays null when read returns null
     * without calling setError, and onError then receives null.
     */
    private String error;

    TrackInfoTask(final Receiver<R> receiver) {
        this.receiver = receiver;
    }

    /** The info, or null with the reason in error. */
    abstract R read(P param) throws IOException;

    final void setError(final String message) {
        error = message;
    }

    @SafeVarargs
    @Override
    protected final R doInBackground(final P... params) {
        try {
            return read(params[0]);
        } catch (IOException | RuntimeException e) {
            error = e.toString();
            return null;
        }
    }

    @Override
    protected final void onPostExecute(final R info) {
        if (info != null) {
            receiver.onReceive(info);
        } else {
            receiver.onError(error);
        }
    }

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
