/*
 * Drives real downloads end to end against a local HttpServer. The server serves a WAV asset, a
 * slow large body and an HTML page, and answers nothing at /missing; a saved playlist lists all
 * four urls, marked REMOTE. setUp prepares DeviceHost, launches the soundboard screen, takes the
 * running AudioCacheService and records the suffix of every AudioCache broadcast. Tests act
 * through the screen's context menu or by starting services directly. They then step DeviceHost
 * until the expected broadcasts or cache state appear, allowing ten seconds per wait.
 */
package com.evretec.slapping.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Downloads into the audio cache, over HTTP from this machine, and what the screen asks of them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Every AudioCache broadcast action starts with this, so the receiver stores only the part
     * after it, such as DOWNLOADED.
     */
    private static final String PREFIX = "com.evretec.slapping.sounds.AudioCache.broadcast.";
    private Application app;
    private HttpServer server;
    private byte[] sound;
    /**
     * Written by the server's handler thread and read by the test thread, hence volatile.
     * slowBodySent is set only when all 32 chunks went out; slowBodyEnded is set whenever the
     * handler leaves.
     */
    private volatile boolean slowBodySent;
    private volatile boolean slowBodyEnded;
    private final List<String> broadcasts = new ArrayList<>();
    private Audio366367 screen;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Must come first: it grants permissions, resets local broadcasts and registers asset
        // media info. The receiver registered below would be lost if the reset came after it.
        DeviceHost.setUp();
        AudioCacheService.putCache("audio_cache.dat", null);
        try (InputStream in = app.getAssets().open("slap.wav")) {
            sound = in.readAllBytes();
        }
        // Port 0 lets the system pick a free port, and url reads it back, so tests never depend on
        // a fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slap.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, sound.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(sound);
            }
        });
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/x-wav");
            // 32 chunks of 256 KiB make 8 MiB, sent with 50 ms between chunks. The body therefore
            // takes at least 1.6 s, and a cancel can arrive mid-transfer.
            exchange.sendResponseHeaders(200, 32 * 256 * 1024);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 32; i++) {
                    out.write(new byte[256 * 1024]);
                    out.flush();
                    Thread.sleep(50);
                }
                slowBodySent = true;
            } catch (IOException | InterruptedException e) {
                // The client went away.
            } finally {
                slowBodyEnded = true;
            }
        });
        server.createContext("/page", exchange -> {
            // Answers 200 with HTML, so a download gets a successful response that is not a sound.
            // /missing has no context, so the server answers it with 404.
            byte[] page = "<html><body>Not a sound</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        // The tests rely on this order: menu item 0 acts on /slap.wav and item 1 on /slow.wav.
        SoundboardScreenTest.savePlaylist(new String[]{url("/slap.wav"), url("/slow.wav"), url("/page"), url("/missing")},
                new String[]{"Remote Slap", "Slow Slap", "Page", "Missing"},
                new String[]{"REMOTE", "REMOTE", "REMOTE", "REMOTE"});

        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"DOWNLOADED", "DELETED", "SAVED", "ERROR"}) {
            filter.addAction(PREFIX + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        screen = SoundboardScreenTest.launch();
        cache = DeviceHost.running(AudioCacheService.class);
        // Broadcasts sent while the screen launched are dropped, so each test sees only its own.
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Hands the screen a context-menu item with that group and id, the way a user's menu choice
     * reaches onContextItemSelected.
     */
    private void choose(final int group, final int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private void downloadFromScreen() {
        choose(12, 0);
        // The result of the wait is ignored; callers assert on the cache state afterwards.
        DeviceHost.runUntil(() -> broadcasts.contains("DOWNLOADED"), 10000);
    }

    @Test
    public void downloadKeepsTheFileAndSavesTheCollection() throws Exception {
        downloadFromScreen();

        String url = url("/slap.wav");
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);
        assertTrue(cache.isCached(url));
        assertEquals(new File(cache.getCacheDirectory(), "slap.wav").getPath(), cache.getItemPath(url));
        assertArrayEquals(sound, Files.readAllBytes(new File(cache.getItemPath(url)).toPath()));
        assertTrue(DeviceHost.runUntil(() -> broadcasts.contains("SAVED"), 10000));
        // Exactly one DOWNLOADED followed by one SAVED, with nothing such as an ERROR in between.
        assertEquals(List.of("DOWNLOADED", "SAVED"), broadcasts);

        // A fresh service switched to the same collection file must report the url cached, so the
        // downloaded state carries over into a new service instance.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.switchToFile("audio_cache.dat", false);
        assertTrue(DeviceHost.runUntil(() -> restarted.isCached(url), 10000));
        assertEquals(CacheItem.Status.DOWNLOADED, restarted.getItem(url).status);
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsThere() {
        // ShadowMediaPlayer needs media info for a data source before it will play it, so the url
        // is given a 1000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url("/slap.wav")), new ShadowMediaPlayer.MediaInfo(1000, 0));
        choose(11, 0);

        assertTrue(DeviceHost.runUntil(() -> DeviceHost.running(AudioService.class) != null
                && DeviceHost.running(AudioService.class).isPlaying(), 10000));
        assertEquals("Remote Slap", DeviceHost.running(AudioService.class).getNowPlayingTitle());
        assertTrue(cache.isCached(url("/slap.wav")));
    }

    @Test
    public void cancelStopsOnlyTheRunningDownload() {
        String url = url("/slow.wav");
        // Starts the slow download and waits until it is actually streaming before the second
        // download is queued behind it.
        choose(12, 1);
        assertTrue(DeviceHost.runUntil(() -> cache.getItem(url).status == CacheItem.Status.DOWNLOADING, 10000));
        choose(12, 0);
        // A cancel for a url that isn't downloading, sent straight to FileDownloader, must change
        // nothing and raise no ERROR.
        Intent otherCancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
        otherCancel.putExtra(FileDownloader.EXTRA_FROM_URI, url("/page"));
        app.startService(otherCancel);
        choose(13, 1);
        File file = new File(cache.getItemPath(url));
        // Waits for the server handler to finish and the partial file to be removed. A false
        // slowBodySent afterwards shows the client stopped reading before the end.
        DeviceHost.runUntil(() -> slowBodyEnded && !file.exists(), 10000);

        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
        assertFalse(slowBodySent);
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertTrue("the queued download still runs", DeviceHost.runUntil(() -> cache.isCached(url("/slap.wav")), 10000));
        assertTrue(DeviceHost.runUntil(() -> DeviceHost.running(FileDownloader.class) == null, 10000));
        assertFalse("a cancel that matches nothing is no failed download", broadcasts.contains("ERROR"));
    }

    @Test
    public void noDownloadNoForegroundNotification() {
        downloadFromScreen();
        assertTrue(shadowOf(cache).isForegroundStopped());

        // An already cached url is accepted and an empty one refused, and neither puts the service
        // back in the foreground.
        assertTrue(cache.downloadFile(url("/slap.wav")));
        assertFalse(cache.downloadFile(""));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void resetSetsProgressToZeroAndDeleteRemovesTheFile() {
        downloadFromScreen();
        String url = url("/slap.wav");
        File file = new File(cache.getItemPath(url));
        // A nonzero progress first, so that a zero after the menu choice shows the progress was
        // reset.
        cache.setItemProgress(url, 10000);

        choose(18, 0);
        assertEquals(0, cache.getItem(url).progress);

        choose(19, 0);
        DeviceHost.runUntil(() -> broadcasts.contains("DELETED"), 10000);
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertTrue(broadcasts.contains("DOWNLOADED"));
    }

    @Test
    public void downloadForAnotherCollectionIsRecordedThere() throws Exception {
        String url = url("/slap.wav");
        // Starts FileDownloader directly, bypassing AudioCacheService, with an extra naming
        // another collection file.
        Intent download = new Intent(app, FileDownloader.class);
        download.putExtra("com.evretec.slapping.sounds.extra.FROM_URI", url);
        download.putExtra("com.evretec.slapping.sounds.extra.TO_PATH", new File(app.getCacheDir(), "slap.wav").getPath());
        download.putExtra("com.evretec.slapping.sounds.extra.AUDIO_CACHE_FILENAME", "other_cache.dat");
        app.startService(download);

        assertTrue(DeviceHost.runUntil(() -> broadcasts.contains("DOWNLOADED"), 10000));
        // The result lands in other_cache.dat on disk, not in the running service's collection.
        AudioCacheMap other = AudioCacheMap.load(app, "other_cache.dat");
        assertTrue(other.isCached(url));
        assertEquals("slap.wav", other.getFileName(url));
        assertFalse(cache.hasItem(url));
    }

    @Test
    public void htmlPageOrMissingFileEndsInAnError() {
        for (String path : new String[]{"/page", "/missing"}) {
            Intent intent = new Intent("com.evretec.slapping.sounds.AudioCache.action.DOWNLOAD", null, app,
                    AudioCacheService.class);
            intent.putExtra("com.evretec.slapping.sounds.extra.FROM_URI", url(path));
            app.startService(intent);
            // Expects one more ERROR than already seen, so the second path waits for its own error
            // rather than passing on the first.
            int errors = Collections.frequency(broadcasts, "ERROR") + 1;
            assertTrue(path, DeviceHost.runUntil(() -> Collections.frequency(broadcasts, "ERROR") == errors, 10000));
            assertEquals(CacheItem.Status.ERROR, cache.getItem(url(path)).status);
            assertFalse(path, cache.isCached(url(path)));
            assertFalse(path, new File(cache.getItemPath(url(path))).exists());
        }
        assertFalse(broadcasts.contains("DOWNLOADED"));
    }
}
