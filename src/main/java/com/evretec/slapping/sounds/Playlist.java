/*
 * Holds a playlist's tracks and its current position. next and previous move that position along a
 * play order that playOrder builds and, while shuffling, keeps in shuffleOrder. PlaylistExpander
 * fills a new Playlist from parallel arrays. PlaylistLoader writes a playlist as JSON and reads
 * that JSON back, and the Playlist(PlaylistLoader, Context) constructor turns it into tracks, so a
 * saved playlist comes back through load and then the constructor. All state sits in public fields
 * that callers change directly.
 */
package com.evretec.slapping.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index and repeat and shuffle modes. A playlist is
 * built from resource arrays by a PlaylistExpander, and saved to and loaded from a JSON file by a
 * PlaylistLoader.
 */
public class Playlist {

    public enum Ordering {
        MANUAL
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track played to its end. */
        TRACK_ENDED
    }

    public String id;
    public Ordering type = Ordering.MANUAL;
    public String title = "";
    public String folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The play order in SHUFFLE mode; null while the tracks play in their own order. */
    public List<Integer> shuffleOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** -1 while no track is current. */
    public int currentIndex = -1;
    public List<AudioItem> items = new ArrayList<>();
    public String ownerClassName;
    /**
     * Neither save nor the loading constructor touches this, so a playlist read from a file starts
     * STOPPED.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.STOPPED;
    /**
     * Not saved either; the loading constructor and the expander each set it from the context they
     * were given.
     */
    public Context context;

    /**
     * Package-private: PlaylistExpander.build starts from this empty playlist and fills in its
     * fields.
     */
    Playlist() {
    }

    /**
     * The playlist that the loader read.
     */
    public Playlist(final PlaylistLoader loader, final Context context) throws IOException {
        this.context = context;
        try {
            // Needs a loader whose load parsed the file. Otherwise json is null and the calls
            // below throw NullPointerException, which the catch doesn't turn into an IOException.
            JSONObject json = loader.json;
            // The null fallback keeps a missing id null, so an id that was null when saved comes
            // back as null.
            id = json.optString("id", null);
            // getString throws on a missing key and valueOf throws on an unknown constant name;
            // the catch below turns both into one IOException.
            type = Ordering.valueOf(json.getString("type"));
            title = json.getString("title");
            folder = json.getString("folder");
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Taken as saved and never checked against the item count; getItem returns null when
            // the index falls outside the list.
            currentIndex = json.getInt("currentIndex");
            ownerClassName = json.optString("ownerClassName", null);
            JSONArray array = json.getJSONArray("items");
            // A field that was null when saved is missing, and reads as empty.
            for (int i = 0; i < array.length(); i++) {
                JSONObject itemJson = array.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.title = itemJson.optString("title");
                item.url = itemJson.optString("url");
                item.artist = itemJson.optString("artist");
                item.album = itemJson.optString("album");
                item.year = itemJson.optString("year");
                item.description = itemJson.optString("description");
                item.type = AudioItem.Type.valueOf(itemJson.getString("type"));
                items.add(item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Callers handle a single failure type, and the original exception stays attached as
            // the cause.
            throw new IOException("Bad playlist file", e);
        }
    }

    /**
     * Playlist keeps no static state that needs preparing before playlists are compared; the call
     * is kept for the callers that make it.
     */
    public static void ensureInitialized() {
    }

    /** Whether this app's playlists go through the playlist manager (a bool resource). */
    public static boolean isExpandable(final Context context) {
        return context.getResources().getBoolean(R.bool.playlist_is_expandable);
    }

    public int size() {
        return items.size();
    }

    /** The item at index, or null outside the list. */
    public AudioItem getItem(final int index) {
        // Checks both ends, so -1 (no current track) and indexes past the end give null instead of
        // throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(final int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(final int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    /** The same playlist by id and owner, whatever its contents; false for null. */
    public boolean isSameAs(final Playlist other) {
        // Title, tracks and position are ignored, so two loads of the same saved playlist count as
        // the same even after one has moved on.
        return other != null && ObjectUtils.equal(id, other.id)
                && ObjectUtils.equal(ownerClassName, other.ownerClassName);
    }

    /**
     * The track indexes in play order: their own order, or in SHUFFLE mode a random order that is
     * kept until the mode or the number of tracks changes.
     */
    private List<Integer> playOrder() {
        // Built fresh on each call, for example [0, 1, 2] for three tracks.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            // Leaving SHUFFLE drops the stored order, so switching back later deals a new one.
            shuffleOrder = null;
            return order;
        }
        // Shuffles only when no order is stored or the track count changed; replacing tracks while
        // keeping the count reuses the old order.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            Collections.shuffle(order);
            shuffleOrder = order;
        }
        // Returns the stored list itself, so next and previous only read it.
        return shuffleOrder;
    }

    /**
     * Moves to the next track in play order as repeatMode says: ALL_TRACKS wraps around, OFF stops
     * at the end, and ONE_TRACK stays on the track at its end but moves on a press of next.
     *
     * @return whether there is a track to play now
     */
    public boolean next(final AdvanceReason reason) {
        // Under ONE_TRACK a track that ends plays again: the index stays put and only its validity
        // is reported.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED) {
            return isValidIndex(currentIndex);
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when no track is current, so play starts at position 0 of the order.
        // With order [2, 0, 1] and currentIndex 0: position 1, next is 2, so the new currentIndex
        // is 1.
        int next = order.indexOf(currentIndex) + 1;
        if (next >= items.size()) {
            // At the end, OFF and ONE_TRACK stop and leave currentIndex as it was. With an empty
            // list under ALL_TRACKS, next is 0 >= 0, and the isEmpty check keeps order.get(0) from
            // running.
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            next = 0;
        }
        // currentIndex holds a track index, not a position in the play order, so the position is
        // mapped through order.
        currentIndex = order.get(next);
        return true;
    }

    /**
     * Moves to the previous track in play order: ALL_TRACKS wraps around to the last one, other
     * modes stop at the first.
     *
     * @return whether there is a track to play now
     */
    public boolean previous() {
        List<Integer> order = playOrder();
        // From the first position, or with no current track (-1 - 1 = -2), previous goes negative.
        int previous = order.indexOf(currentIndex) - 1;
        if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            // Wraps to the last position; the order always has items.size() entries.
            previous = items.size() - 1;
        }
        currentIndex = order.get(previous);
        return true;
    }

    /**
     * Saves a playlist to, or reads one from, a private file of the app. Its state goes PENDING,
     * RUNNING, then DONE, FAILED or CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * volatile, so a CANCELLED state written from another thread is seen by the checks inside
         * load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        /**
         * Set by load once the text parses. The Playlist constructor reads it through this private
         * field.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the file. A file that isn't a saved playlist leaves the state FAILED without an
         * exception.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(final Context context, final String fileName) throws IOException {
            // If already cancelled, the state stays CANCELLED and nothing is read.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(fileName)) {
                text = DownloadUtils.readText(in);
            } catch (IOException e) {
                // Read errors, a missing file among them, mark the state FAILED and are still
                // thrown to the caller.
                state = LoaderState.FAILED;
                throw e;
            }
            // A cancel that arrives during the read discards the text and leaves json unset.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text);
                // A missing or non-numeric timestamp also fails, so a file needs one to count as a
                // saved playlist. json stays assigned even then, so only state tells whether the
                // load succeeded.
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        /** Writes the playlist with the time of saving. */
        public void save(final Context context, final String fileName) throws IOException {
            // Needs the loader built with a playlist; a loader made with no arguments has nothing
            // to write.
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name; it doesn't append.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("title", item.title).put("url", item.url)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("description", item.description).put("type", item.type.name()));
                }
                // org.json leaves out a key that is put with a null value. A null id or
                // ownerClassName therefore isn't written, and the constructor's null fallback
                // reads it back as null.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("type", playlist.type.name()).put("title", playlist.title)
                        .put("folder", playlist.folder).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("ownerClassName", playlist.ownerClassName).put("items", items);
                // UTF-8 here matches the decoding in DownloadUtils.readText, which load uses.
                out.write(json.toString().getBytes("UTF-8"));
                state = LoaderState.DONE;
            } catch (JSONException | IOException e) {
                state = LoaderState.FAILED;
                // Either failure leaves the state FAILED; a JSONException comes out wrapped in an
                // IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from track arrays, one AudioItem per index, with the settings given here.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            PENDING,
            RUNNING,
            /** Built straight from resource arrays by the screen itself. */
            RESOURCES,
            DONE,
            CANCELLED
        }

        /**
         * volatile, so cancel() called from another thread stops a running build between two
         * items.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String id;
        public Ordering type = Ordering.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final Context context;
        /**
         * Starts empty, so build() without setTrackData gives a playlist with no tracks and never
         * reads the other arrays.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander(final Context context) {
            this(null, context);
        }

        public PlaylistExpander(final String id, final Context context) {
            this.id = id;
            this.context = context;
        }

        public PlaylistExpander setTrackData(final String[] files, final String[] titles,
                                             final String[] descriptions, final String[] trackTypes) {
            // The arrays are kept, not copied. titles, descriptions and trackTypes are matched to
            // files by index and must be at least as long as files.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** The playlist, or null once cancel() was called. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // Only PENDING moves to RUNNING; a RESOURCES state stays as it is until the build ends
            // in DONE.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.context = context;
            // Checks for cancel before each item, so a long array can stop partway.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.url = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                // Each trackTypes entry must name an AudioItem.Type constant, or valueOf throws
                // IllegalArgumentException.
                item.type = AudioItem.Type.valueOf(trackTypes[i]);
                playlist.items.add(item);
            }
            // A cancel during the loop discards the partly filled playlist rather than returning
            // it.
            if (isCancelled()) {
                return null;
            }
            // Each call returns a new Playlist, so calling build again rebuilds from the same
            // arrays.
            state = ExpanderState.DONE;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
