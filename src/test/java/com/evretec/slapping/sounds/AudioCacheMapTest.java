/*
 * Checks AudioCacheMap on its own, without a service. It covers status callbacks, eviction past
 * the map's size with deletion of the evicted file, unique file names and merging in another map.
 * Each test builds a fresh map whose first argument is its size and whose second is a delete
 * callback or null.
 */
package com.evretec.slapping.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules of one collection's cache map. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void listenerHearsOnlyChangesOfStatus() {
        List<String> heard = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The repeated QUEUED must not reach the listener. The progress update that also changes
        // the status must reach it and must store its progress of 10.
        map.statusListener = (url, status) -> heard.add(url + " " + status);
        map.setStatus("u", CacheItem.Status.QUEUED);
        map.setStatus("u", CacheItem.Status.QUEUED);
        map.setProgressAndStatus("u", 10, CacheItem.Status.DOWNLOADING);
        assertEquals(List.of("u QUEUED", "u DOWNLOADING"), heard);
        assertEquals(10, map.getItem("u").progress);
    }

    @Test
    public void pastItsSizeItDropsTheOldestAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Size 2, so adding a third url drops the oldest. The callback records the url and whether
        // its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, isDeleted) -> deleted.add(url + " " + isDeleted));
        new File(map.getDirectory()).mkdirs();
        map.setFileName("old", "old.wav");
        map.setDownloaded("old", true);
        File oldFile = new File(map.getPath("old"));
        assertTrue(oldFile.createNewFile());
        map.setStatus("middle", CacheItem.Status.NONE);

        map.setStatus("new", CacheItem.Status.QUEUED);

        assertFalse(map.hasItem("old"));
        assertFalse(oldFile.exists());
        assertEquals(List.of("old true"), deleted);
        assertTrue(map.hasItem("middle") && map.hasItem("new"));
    }

    @Test
    public void fileNamesAreUniqueInTheMap() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        String first = map.createFileName("http://a.example/slap.wav");
        map.setFileName("http://a.example/slap.wav", first);
        assertEquals("slap.wav", first);
        // Another url with the same last segment gets -1 before the extension, and its query plays
        // no part in the name. The url that already owns slap.wav gets its own name back.
        assertEquals("slap-1.wav", map.createFileName("http://b.example/x/slap.wav?v=2"));
        assertEquals("slap.wav", map.createFileName("http://a.example/slap.wav"));
    }

    @Test
    public void mergeTakesTheOtherStatusesForSharedUrlsOnly() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("shared", CacheItem.Status.NONE);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("shared", CacheItem.Status.DOWNLOADED);
        other.setDownloaded("shared", true);
        other.setStatus("theirs", CacheItem.Status.QUEUED);

        // Only the shared url takes the other map's DOWNLOADED status and cached flag; the other
        // map's own url is not copied in.
        map.merge(other);

        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("shared"));
        assertTrue(map.isCached("shared"));
        assertFalse(map.hasItem("theirs"));
    }
}
