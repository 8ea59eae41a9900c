/*
 * Covers the context-menu entries that make a track the default ringtone, notification or alarm
 * sound. choose builds a row's context menu as a long press would, hands the entry with the given
 * title to the screen, and idles the host. The first test reads the default sound Uri from
 * RingtoneManager and the media entry it points to through DeviceHost.LegacyMediaStore. The
 * refusal test sets up a live stream, a device without a phone, and unmounted storage, and expects
 * only a toast and no start of SetRingtoneService.
 */
package com.evretec.slapping.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Setting a track as ringtone, notification or alarm sound from its context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DeviceHost.setUp();
    }

    /** Long-presses the row and chooses the menu entry with that title. */
    static void choose(final Audio366367 screen, final int row, final String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                screen.onContextItemSelected(menu.getItem(i));
                DeviceHost.idle();
                return;
            }
        }
        // A title that matches no entry fails the test at once rather than selecting nothing.
        throw new AssertionError("No menu entry " + title);
    }

    @Test
    public void eachEntrySetsTheDefaultSoundOfItsType() throws Exception {
        Audio366367 screen = SoundboardScreenTest.launch();
        byte[] expected;
        // The asset's bytes are read once up front, and every entry must copy exactly these bytes
        // to the file its media entry names.
        try (InputStream in = app.getAssets().open("double_slap.wav")) {
            expected = in.readAllBytes();
        }
        String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // The three arrays line up by index: the entry text, the RingtoneManager type whose
        // default it sets, and the media column flag it must raise.
        for (int i = 0; i < entries.length; i++) {
            // The type is copied to a local so the lambda below can capture it, since the loop
            // index is not effectively final.
            int type = types[i];
            choose(screen, 1, entries[i]);
            // The result of runUntil is not asserted; a timeout shows up in the null check that
            // follows, named by the entry text.
            DeviceHost.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null, 10000);

            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            assertNotNull(entries[i], sound);
            ContentValues values = DeviceHost.LegacyMediaStore.entry(sound);
            assertEquals("Double Slap", values.getAsString(MediaStore.MediaColumns.TITLE));
            assertTrue(values.getAsBoolean(flags[i]));
            // DATA holds the path of the copied file, which must equal the asset byte for byte.
            assertArrayEquals(expected, Files.readAllBytes(new File(values.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
        }
    }

    @Test
    public void refusalsShowTheirMessageAndStartNothing() throws Exception {
        // Saving first makes the launched screen load these two rows, a live stream at row 0 and
        // an asset at row 1, instead of its resources.
        SoundboardScreenTest.savePlaylist(new String[]{"http://127.0.0.1:1/radio", "slap.wav"},
                new String[]{"Radio", "Slap"}, new String[]{"LIVE_STREAM", "ASSET"});
        Audio366367 screen = SoundboardScreenTest.launch();

        choose(screen, 0, "Set as alarm sound");
        assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());

        // With no phone type the ringtone choice is refused. As in TrackInfoTest, the item id
        // carries the row and the group id the action, here row 1 and group 1.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        RoboMenuItem ringtone = new RoboMenuItem(1);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        assertEquals("This device has no phone, so no ringtone can be set.", ShadowToast.getTextOfLatestToast());

        // With external storage unmounted, the notification sound is refused even for the asset
        // row.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(screen, 1, "Set as notification sound");
        assertEquals("No external storage, so no notification sound can be set.", ShadowToast.getTextOfLatestToast());

        // A final idle lets any queued start run before the count is read, so zero means none of
        // the three refusals started the service.
        DeviceHost.idle();
        assertEquals(0, DeviceHost.startCount(SetRingtoneService.class));
    }
}
