/*
 * Pins down the Playlist rules on their own, without launching the screen: next and previous under
 * each repeat mode, the shuffle order, identity by id and owner, and building through
 * PlaylistExpander. It also covers saving and loading through PlaylistLoader, and AudioItem's type
 * checks and parceling. The helper playlist builds the same three asset tracks, a.wav to c.wav
 * titled A to C, with only the repeat mode varying. Each test then changes just the index or mode
 * it is about.
 */
package com.evretec.slapping.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The rules of playlists and their items that the screen and the services rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist playlist(final Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", app);
        expander.repeatMode = repeatMode;
        expander.ownerClassName = "owner";
        // setTrackData takes four parallel arrays that line up by index: url, title, description
        // and type. So item 1 gets b.wav and item 2 the title C.
        return expander.setTrackData(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"ASSET", "ASSET", "ASSET"}).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // With repeat off, next after the last track returns false and keeps index 2, and previous
        // at index 0 returns false. A MANUAL next still moves 0 to 1.
        Playlist off = playlist(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        assertFalse(off.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());
        assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, off.getCurrentIndex());

        // All tracks wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        // One track holds the index only when the track ended; a MANUAL next from 1 still moves to
        // 2.
        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEachTrackOnceAndPreviousGoesBack() {
        Playlist shuffled = playlist(Playlist.RepeatMode.OFF);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> played = new ArrayList<>();
        // The loop records each index that next lands on until next returns false. The list must
        // equal shuffleOrder and, sorted, be 0, 1, 2, so each track plays exactly once.
        while (shuffled.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            played.add(shuffled.getCurrentIndex());
        }
        assertEquals(shuffled.shuffleOrder, played);
        assertEquals(List.of(0, 1, 2), played.stream().sorted().collect(Collectors.toList()));
        // After the pass the current track is the last entry of shuffleOrder. So previous steps
        // back to played.get(1), the middle entry of the shuffle, not to list index 1.
        assertTrue(shuffled.previous());
        assertEquals(played.get(1), Integer.valueOf(shuffled.getCurrentIndex()));
    }

    @Test
    public void sameAsComparesIdAndOwnerNotContents() {
        Playlist a = playlist(Playlist.RepeatMode.OFF);
        Playlist b = playlist(Playlist.RepeatMode.ALL_TRACKS);
        // Here a and b differ in repeat mode and, after this removal, in items too, yet isSameAs
        // holds until the owner changes; a null argument gives false.
        b.items.remove(0);
        assertTrue(a.isSameAs(b));
        b.ownerClassName = "other";
        assertFalse(a.isSameAs(b));
        assertFalse(a.isSameAs(null));
        // getItem returns null, not an exception, for an index just past either end of the
        // three-item list.
        assertNull(a.getItem(3));
        assertNull(a.getItem(-1));
    }

    @Test
    public void expanderBuildsOneItemPerIndexUntilCancelled() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // An expander given no track data builds an empty playlist, and after cancel build returns
        // null.
        assertEquals(0, expander.build().size());
        Playlist built = playlist(Playlist.RepeatMode.OFF);
        assertEquals("b.wav", built.getItemUrl(1));
        assertEquals("C", built.getItem(2).title);
        expander.cancel();
        assertNull(expander.build());
    }

    @Test
    public void loaderSavesAndLoadsThePlaylist() throws Exception {
        Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        try {
            // Loading a file that does not exist throws FileNotFoundException and leaves the
            // loader in state FAILED.
            missing.load(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertEquals(Playlist.PlaylistLoader.LoaderState.FAILED, missing.state);
        }

        Playlist saved = playlist(Playlist.RepeatMode.ONE_TRACK);
        saved.setCurrentIndex(2);
        // The time is taken before save, so the loaded timestamp can only be equal or later. The
        // round trip must keep the id, owner, items, current index 2 and ONE_TRACK.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(app, "list.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "list.json");
        // The Playlist is built from the loader only after load has returned, at which point its
        // state is DONE.
        Playlist loaded = new Playlist(loader, app);

        assertEquals(Playlist.PlaylistLoader.LoaderState.DONE, loader.state);
        assertTrue(loader.timestamp >= before);
        assertTrue(loaded.isSameAs(saved));
        assertEquals(saved.items, loaded.items);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
    }

    @Test
    public void itemsKnowTheirKindAndSurviveAParcel() {
        AudioItem item = new AudioItem();
        item.url = "https://example.org/slap.mp3?x=1#t=2";
        item.title = "Slap";
        item.type = AudioItem.Type.REMOTE;
        // A REMOTE item is downloadable, and stripQuery drops both the query and the fragment, so
        // slap.mp3?x=1#t=2 becomes slap.mp3.
        assertTrue(item.isDownloadable());
        assertEquals("https://example.org/slap.mp3", AudioItem.stripQuery(item.url));
        // A LIVE_STREAM item has a shareable URL but is not downloadable, while an ASSET with a
        // bare file name has no shareable URL.
        item.type = AudioItem.Type.LIVE_STREAM;
        assertTrue(item.hasShareableUrl());
        assertFalse(item.isDownloadable());
        item.type = AudioItem.Type.ASSET;
        item.url = "slap.wav";
        assertFalse(item.hasShareableUrl());

        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The position is reset to 0 after writing because CREATOR reads from the current
        // position. The copy must match by isSameItem and still be an asset.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.isSameItem(item, copy));
        assertTrue(copy.isAsset());
    }
}
