/*
 * Exercises the soundboard screen and its playlist, and supplies the launch, rows and savePlaylist
 * helpers that the other tests share. A first start with no saved file expands the three resource
 * tracks and saves them to Audio366367_playlist.json. A later start shows a saved file as it is,
 * while a file with an old timestamp or broken content is replaced by the expanded resources. The
 * repeat and shuffle tests check each click against the toast, the service's mode and the value
 * kept in shared preferences, then relaunch to see the mode survive.
 */
package com.evretec.slapping.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The soundboard screen and its playlist: load, expand, save, refresh, the repeat and shuffle modes. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardScreenTest {
    /**
     * The titles that the resource playlist expands to, in row order.
     */
    private static final List<String> RESOURCE_ROWS = List.of("Slap", "Double Slap", "Face Slap");
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DeviceHost.setUp();
    }

    /** Launches the screen and waits for its playlist to show. */
    static Audio366367 launch() {
        Audio366367 screen = DeviceHost.launch(Audio366367.class).get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // launch waits up to 10000 ms for a first row but does not fail on timeout; callers assert
        // on the rows they read afterwards.
        DeviceHost.runUntil(() -> list.getChildCount() > 0, 10000);
        return screen;
    }

    /** The rows' titles, once they are the expected ones or the time is up. */
    static List<String> rows(final Audio366367 screen, final List<String> expected) {
        // This overload only polls the one below until it matches. On timeout it returns the last
        // rows seen, so the caller's assertEquals shows the difference.
        DeviceHost.runUntil(() -> rows(screen).equals(expected), 10000);
        return rows(screen);
    }

    static List<String> rows(final Audio366367 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only attached children are read, so a list longer than the screen yields just its
        // laid-out titles.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** Saves the screen's playlist file with these tracks, as the manager would have saved it. */
    static void savePlaylist(final String[] files, final String[] titles, final String[] types) throws Exception {
        // The id, owner class and file name are those the first-start test finds in the file the
        // screen saves itself.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio366367/playlist_0",
                RuntimeEnvironment.getApplication());
        expander.ownerClassName = Audio366367.class.getName();
        // The descriptions array is left all null, one entry per track.
        Playlist playlist = expander.setTrackData(files, titles, new String[files.length], types).build();
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), "Audio366367_playlist.json");
    }

    @Test
    public void firstStartExpandsTheResourcesAndSavesThem() throws Exception {
        Audio366367 screen = launch();

        assertEquals("Slapping Sounds", screen.getSupportActionBar().getTitle());
        assertEquals(RESOURCE_ROWS, rows(screen, RESOURCE_ROWS));
        // Saving can finish after the rows show, so the status is polled before it is asserted and
        // the file read back.
        DeviceHost.runUntil(() -> Audio366367_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED, 10000);
        assertEquals(PlaylistStatus.SAVED, Audio366367_PlaylistManager.readStatus(app));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "Audio366367_playlist.json");
        Playlist saved = new Playlist(loader, app);
        assertEquals("Audio366367/playlist_0", saved.id);
        assertEquals("face_slap.wav", saved.getItemUrl(2));
        assertEquals(Audio366367.class.getName(), saved.ownerClassName);
    }

    @Test
    public void laterStartLoadsTheSavedPlaylistAndRefreshExpandsAgain() throws Exception {
        savePlaylist(new String[]{"slap.wav"}, new String[]{"Saved Slap"}, new String[]{"ASSET"});
        Audio366367 screen = launch();
        assertEquals(List.of("Saved Slap"), rows(screen));

        // Refresh expands its action view while it works and collapses it again once the resource
        // rows are back.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        DeviceHost.idle();

        assertEquals(RESOURCE_ROWS, rows(screen, RESOURCE_ROWS));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void staleOrBrokenSavedPlaylistIsExpandedFromResources() throws Exception {
        savePlaylist(new String[]{"slap.wav"}, new String[]{"Old Slap"}, new String[]{"ASSET"});
        Path file = app.getFileStreamPath("Audio366367_playlist.json").toPath();
        String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // Only the timestamp is rewritten, to 1000, so the file stays valid JSON but is stale, the
        // first case that must fall back to the resources.
        Files.write(file, json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1000").getBytes(StandardCharsets.UTF_8));

        assertEquals(RESOURCE_ROWS, rows(launch(), RESOURCE_ROWS));

        // Content that is not JSON at all must fall back to the resources the same way.
        Files.write(file, "not json".getBytes(StandardCharsets.UTF_8));
        assertEquals(RESOURCE_ROWS, rows(launch(), RESOURCE_ROWS));
    }

    @Test
    public void repeatButtonCyclesAndKeepsTheMode() {
        Audio366367 screen = launch();
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        // Each click moves OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF. After every step
        // the toast, the service's mode and the REPEAT_MODE preference, stored as the enum name,
        // must agree.
        for (int i = 0; i < modes.length; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], DeviceHost.running(SoundboardService.class).getRepeatMode());
            assertEquals(modes[i].name(), app.getSharedPreferences("com.evretec.slapping.sounds.SoundBoardActivity", 0)
                    .getString("REPEAT_MODE", null));
        }

        // Choosing all tracks from the menu and relaunching must leave that entry checked once the
        // menu is prepared. The share entry is absent from this menu.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        Audio366367 next = launch();
        next.onPrepareOptionsMenu(shadowOf(next).getOptionsMenu());
        assertTrue(shadowOf(next).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertNull(shadowOf(next).getOptionsMenu().findItem(R.id.share));
    }

    @Test
    public void shuffleButtonAndMenuSwitchTheMode() {
        Audio366367 screen = launch();
        String[] toasts = {"Shuffle is on", "Shuffle is off"};
        Playlist.ShuffleMode[] modes = {Playlist.ShuffleMode.SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL};
        // Shuffle toggles between SHUFFLE and SEQUENTIAL, and the mode is kept under SHUFFLE_MODE
        // in the same preference file.
        for (int i = 0; i < modes.length; i++) {
            screen.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], DeviceHost.running(SoundboardService.class).getShuffleMode());
            assertEquals(modes[i].name(), app.getSharedPreferences("com.evretec.slapping.sounds.SoundBoardActivity", 0)
                    .getString("SHUFFLE_MODE", null));
        }

        // clickMenuItem returns whether the item was handled. After shuffle is turned on this way,
        // the relaunched screen's service must start in SHUFFLE.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on));
        Audio366367 next = launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, DeviceHost.running(SoundboardService.class).getShuffleMode());
    }
}
