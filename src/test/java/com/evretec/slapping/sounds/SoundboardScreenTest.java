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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The soundboard screen and its playlist: load, expand, save, refresh and the repeat mode. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardScreenTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DeviceHost.setUp();
    }

    static List<String> rows(final Audio366367 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** Saves the screen's playlist file with these tracks, as the manager would have saved it. */
    static void savePlaylist(final String[] files, final String[] titles, final String[] types) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio366367/playlist_0",
                RuntimeEnvironment.getApplication());
        expander.ownerClassName = Audio366367.class.getName();
        Playlist playlist = expander.setTrackData(files, titles, new String[files.length], types).build();
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), "Audio366367_playlist.json");
    }

    @Test
    public void firstStartExpandsTheResourcesAndSavesThem() throws Exception {
        Audio366367 screen = DeviceHost.launch(Audio366367.class).get();

        assertEquals("Slapping Sounds", screen.getSupportActionBar().getTitle());
        assertEquals(List.of("Slap", "Double Slap", "Face Slap"), rows(screen));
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
        ActivityController<Audio366367> controller = DeviceHost.launch(Audio366367.class);
        Audio366367 screen = controller.get();
        assertEquals(List.of("Saved Slap"), rows(screen));

        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        DeviceHost.idle();

        assertFalse(refresh.isActionViewExpanded());
        assertEquals(List.of("Slap", "Double Slap", "Face Slap"), rows(screen));
    }

    @Test
    public void staleOrBrokenSavedPlaylistIsExpandedFromResources() throws Exception {
        savePlaylist(new String[]{"slap.wav"}, new String[]{"Old Slap"}, new String[]{"ASSET"});
        Path file = app.getFileStreamPath("Audio366367_playlist.json").toPath();
        String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        Files.write(file, json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1000").getBytes(StandardCharsets.UTF_8));

        assertEquals(List.of("Slap", "Double Slap", "Face Slap"), rows(DeviceHost.launch(Audio366367.class).get()));

        Files.write(file, "not json".getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("Slap", "Double Slap", "Face Slap"), rows(DeviceHost.launch(Audio366367.class).get()));
    }

    @Test
    public void repeatButtonCyclesAndKeepsTheMode() {
        Audio366367 screen = DeviceHost.launch(Audio366367.class).get();
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], DeviceHost.running(SoundboardService.class).getRepeatMode());
            assertEquals(modes[i].name(), app.getSharedPreferences("com.evretec.slapping.sounds.SoundBoardActivity", 0)
                    .getString("REPEAT_MODE", null));
        }

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        Audio366367 next = DeviceHost.launch(Audio366367.class).get();
        next.onPrepareOptionsMenu(shadowOf(next).getOptionsMenu());
        assertTrue(shadowOf(next).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertNull(shadowOf(next).getOptionsMenu().findItem(R.id.share));
    }
}
