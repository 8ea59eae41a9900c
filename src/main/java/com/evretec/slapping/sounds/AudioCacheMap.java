/*
 * Keeps a CacheItem for each remote url with the stored file name, downloaded flag, status and
 * progress, bounded in insertion order. Setters create a record on first use through obtain, which
 * may evict the oldest ones. save and load turn the whole map into a JSON array of objects and
 * back. Record access is synchronized on the map; the status listener is told outside the lock,
 * the delete listener inside it.
 */
package com.evretec.slapping.sounds;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One collection's cache: remote urls mapped to their records, oldest first. It holds at most
 * maxItems; past that it drops the oldest record and deletes its downloaded file. Its methods may
 * be called from the service and from the loader, saver and updater threads.
 */
public class AudioCacheMap {

    /**
     * Told the outcome of deleting a dropped record's file.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String fileName, String fullPath, boolean isDeleted);
    }

    /** Stands for no cache; it keeps nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Each is read once into a local before use, so a listener cleared by another thread between
     * the null check and the call is not a problem.
     */
    public volatile StatusListener statusListener;
    public volatile FileDeleteListener fileDeleteListener;
    private final int maxItems;
    /**
     * Insertion order is the age order dropOldest relies on; updating an existing url does not
     * move it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(final int maxItems, final FileDeleteListener fileDeleteListener) {
        this.maxItems = maxItems;
        this.fileDeleteListener = fileDeleteListener;
    }

    /** The url's record, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(final String url) {
        CacheItem item = items.get(url);
        // Callers never get null, so isCached, getStatus and getFileName can read the fields
        // without a check.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(final String url) {
        return items.containsKey(url);
    }

    /** Whether the url's file is downloaded. */
    public boolean isCached(final String url) {
        return getItem(url).downloaded;
    }

    public CacheItem.Status getStatus(final String url) {
        return getItem(url).status;
    }

    /** Tells statusListener when the status changes, not when it stays the same. */
    public void setStatus(final String url, final CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            // obtain creates the record if it is missing, so setting a status also adds the url to
            // the map.
            CacheItem item = obtain(url);
            changed = item.status != status;
            item.status = status;
        }
        // The listener runs after the lock is released, so it can call back into the map.
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public synchronized void setDownloaded(final String url, final boolean downloaded) {
        obtain(url).downloaded = downloaded;
    }

    public synchronized void setProgress(final String url, final int progress) {
        obtain(url).progress = progress;
    }

    public void setProgressAndStatus(final String url, final int progress, final CacheItem.Status status) {
        setProgress(url, progress);
        setStatus(url, status);
    }

    public String getFileName(final String url) {
        return getItem(url).fileName;
    }

    public synchronized void setFileName(final String url, final String fileName) {
        obtain(url).fileName = fileName;
    }

    /**
     * A file name for the url that no other url of the map has: the url's own name, with -1, -2
     * and so on before the extension where that is taken.
     */
    public synchronized String createFileName(final String url) {
        String name = URLUtil.guessFileName(url, null, null);
        int dot = name.lastIndexOf('.');
        // A dot at index 0 counts as no extension, so the whole name becomes the base.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        // Example: if another url already uses song.mp3, the loop tries song-1.mp3, then
        // song-2.mp3, and stops at the first free one.
        for (int n = 1; isNameTaken(name, url); n++) {
            name = base + "-" + n + extension;
        }
        return name;
    }

    private boolean isNameTaken(final String name, final String url) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The url's own record is skipped, so asking again for a url that already has a name
            // gives that same name back.
            if (!entry.getKey().equals(url) && name.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /** The url's file in the cache directory. */
    public String getPath(final String url) {
        return new File(getDirectory(), getFileName(url)).getPath();
    }

    /** The cache directory, on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.evretec.slapping.sounds/files/audio_cache").getPath();
    }

    /** Takes the other map's statuses for the urls that both hold. */
    public synchronized void merge(final AudioCacheMap other) {
        synchronized (other) {
            // Only urls already in this map are touched, and their file names are kept; urls found
            // only in other are ignored.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem theirs = other.items.get(entry.getKey());
                if (theirs != null) {
                    entry.getValue().status = theirs.status;
                    entry.getValue().downloaded = theirs.downloaded;
                    entry.getValue().progress = theirs.progress;
                }
            }
        }
    }

    /** Adds the other map's records for the urls that this map doesn't hold. */
    public synchronized void addMissing(final AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    // The other map's CacheItem objects are put in as they are, so both maps then
                    // share those records.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Added records go to the end, so when the map is over maxItems this map's own oldest
        // records are dropped first.
        dropOldest();
    }

    private CacheItem obtain(final String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            // The drop runs right after the insert. With maxItems 0, as in EMPTY, the new record
            // is removed at once and the caller writes to a detached item.
            dropOldest();
        }
        return item;
    }

    private void dropOldest() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // Example: maxItems 3 with four records makes one pass and removes the first-inserted
        // record; a record never marked downloaded is dropped without touching the disk.
        while (items.size() > maxItems) {
            Map.Entry<String, CacheItem> dropped = oldest.next();
            oldest.remove();
            FileDeleteListener listener = fileDeleteListener;
            if (dropped.getValue().downloaded) {
                String path = new File(getDirectory(), dropped.getValue().fileName).getPath();
                boolean deleted = new File(path).delete();
                if (listener != null) {
                    listener.onFileDeleted(dropped.getKey(), path, deleted);
                }
            }
        }
    }

    /** Writes the map to the app's private file of that name. */
    synchronized void save(final Context context, final String fileName) throws IOException {
        // MODE_PRIVATE replaces any earlier file of that name, and the whole write happens under
        // the map's lock.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("url", entry.getKey()).put("fileName", item.fileName)
                        .put("downloaded", item.downloaded).put("status", item.status.name())
                        .put("progress", item.progress));
            }
            out.write(array.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a map that save wrote.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap load(final Context context, final String fileName) throws IOException {
        try (InputStream in = context.openFileInput(fileName)) {
            JSONArray array = new JSONArray(DownloadUtils.readText(in));
            // The loaded map takes the current cache size from the service and has no delete
            // listener, so files dropped during the load are deleted without any report.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // Records go through obtain in file order, which restores the saved age order and
                // drops the oldest ones if the cache size has shrunk.
                CacheItem item = map.obtain(json.getString("url"));
                item.fileName = json.getString("fileName");
                item.downloaded = json.getBoolean("downloaded");
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache file " + fileName, e);
        }
    }
}
