/*
 * Drives playback end to end on the launched soundboard screen and checks the state and playlist
 * of the running service. Each test resets the host, launches the screen and keeps the
 * SoundboardService as an AudioService. It then acts through row taps, button clicks, main-looper
 * time or a PLAY intent. The helpers tapRow and click always idle the host after acting, so the
 * service has handled the action before any assertion. The last two tests start the service from
 * an intent that carries a pending load intent for a playlist file, so the playlist comes from
 * that file or, when the file is missing, from expansion.
 */
package com.evretec.slapping.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Playback through the bound service: taps, the control buttons, track ends and a pending load. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Audio366367 screen;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // Order matters: reset the host, launch the screen and wait for its rows, then fetch the
        // running SoundboardService that every test asserts on.
        DeviceHost.setUp();
        screen = SoundboardScreenTest.launch();
        service = DeviceHost.running(SoundboardService.class);
    }

    private void tapRow(final int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        DeviceHost.idle();
    }

    private void click(final int button) {
        screen.findViewById(button).performClick();
        DeviceHost.idle();
    }

    @Test
    public void tapOnARowPlaysThatTrack() {
        // Row 1 is the second resource track, so both the title and the playlist index follow from
        // this one tap.
        tapRow(1);

        assertTrue(service.isPlaying());
        assertEquals("Double Slap", service.getNowPlayingTitle());
        assertTrue(service.getPlaylist().isCurrentIndex(1));
    }

    @Test
    public void buttonsPauseResumeSkipAndStop() {
        tapRow(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Slap", service.getNowPlayingTitle());

        // Next and prev each move one step between Slap and Double Slap. A second prev at index 0
        // keeps Slap, because repeat is still off.
        click(R.id.next);
        assertEquals("Double Slap", service.getNowPlayingTitle());
        click(R.id.prev);
        assertEquals("Slap", service.getNowPlayingTitle());
        click(R.id.prev);
        assertEquals("previous stops at the first track with repeat off", "Slap", service.getNowPlayingTitle());

        // Stop clears the current track, so the title falls back to the text "No track".
        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("No track", service.getNowPlayingTitle());
    }

    @Test
    public void trackEndMovesOnAsTheRepeatModeSays() {
        // Row 2 is the last track. Idling the main looper advances the clock until the track has
        // ended, and with repeat off the service stops instead of wrapping.
        tapRow(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        assertTrue("repeat off stops after the last track", service.isStopped());

        // One click moves repeat from off to one track, so when the track ends, index 1 plays
        // again.
        click(R.id.indicator_repeat);
        tapRow(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        assertTrue(service.isPlaying());
        assertTrue("one track repeats the track", service.getPlaylist().isCurrentIndex(1));

        // A second click moves repeat to all tracks, so the end of the last track, row 2, wraps to
        // index 0.
        click(R.id.indicator_repeat);
        tapRow(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        assertTrue(service.isPlaying());
        assertTrue("all tracks wraps around", service.getPlaylist().isCurrentIndex(0));
    }

    /** Asks a fresh service to play the third track of the screen's playlist, loaded from fileName. */
    private static void playFromFile(final String fileName) {
        Application app = RuntimeEnvironment.getApplication();
        // The action and extra keys are literal strings, so they must match the strings
        // AudioService reads; the compiler catches no mismatch.
        Intent play = new Intent("com.evretec.slapping.sounds.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.evretec.slapping.sounds.extra.TRACK_INDEX", 2);
        play.putExtra("com.evretec.slapping.sounds.extra.PLAYLIST_ID", "Audio366367/playlist_0");
        // The load intent carries the file name and is wrapped in a service PendingIntent with
        // request code 1 and no flags. So the two tests that use this helper differ only in
        // whether that file exists.
        play.putExtra("com.evretec.slapping.sounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio366367_PlaylistManager.createLoadIntent(app, fileName), 0));
        app.startService(play);
    }

    @Test
    public void playForAPlaylistItDoesNotHoldLoadsThePlaylistAndPlays() {
        playFromFile("Audio366367_playlist.json");

        // The result of runUntil is asserted, so a service that never starts playing within 10000
        // ms fails here instead of at the lookups below.
        assertTrue(DeviceHost.runUntil(() -> DeviceHost.running(AudioService.class) != null
                && DeviceHost.running(AudioService.class).isPlaying(), 10000));
        AudioService loaded = DeviceHost.running(AudioService.class);
        assertEquals("Face Slap", loaded.getNowPlayingTitle());
        assertEquals("Audio366367/playlist_0", loaded.getPlaylist().id);
        // The service fetched in setUp is not playing, so the track played only through the
        // service that took the loaded playlist.
        assertFalse(service.isPlaying());
    }

    @Test
    public void playWaitsForTheExpandedPlaylistWhenNoneCanBeLoaded() {
        // The file missing_playlist.json does not exist, so playback must come from the expanded
        // playlist, whose third track is Face Slap.
        playFromFile("missing_playlist.json");

        assertTrue(DeviceHost.runUntil(() -> DeviceHost.running(AudioService.class) != null
                && DeviceHost.running(AudioService.class).isPlaying(), 10000));
        assertEquals("Face Slap", DeviceHost.running(AudioService.class).getNowPlayingTitle());
    }
}
