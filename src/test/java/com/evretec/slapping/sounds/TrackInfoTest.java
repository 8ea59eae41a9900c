/*
 * Checks the track info dialog for an asset and for a live stream. A local HttpServer on a free
 * port answers /7.html with whatever statusPage holds at request time. askInfo selects the info
 * entry for a row, waits until the dialog with id 3 is gone, and returns the latest dialog. That
 * is the info dialog on success, or the progress dialog when the info could not be read. text
 * reads a view only when it is visible, so a hidden field reads as null.
 */
package com.evretec.slapping.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Track info: an asset's tags, a live stream's SHOUTcast status, and the errors. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private String statusPage;

    @Before
    public void setUp() throws Exception {
        DeviceHost.setUp();
        // Port 0 lets the system pick a free port, and the tests build their stream URLs from
        // server.getAddress() so they follow it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // statusPage is read on each request, so every test that reaches the server sets it
            // before launching the screen.
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as the content length, so the response has a fixed
            // length rather than chunks.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges, freeing the port for
        // the next test.
        server.stop(0);
    }

    private static Dialog askInfo(final Audio366367 screen, final int row) {
        // The item id carries the row and group 6 selects the info action.
        RoboMenuItem info = new RoboMenuItem(row);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        // Robolectric's removeDialog forgets the dialog without dismissing it, as Android would.
        DeviceHost.runUntil(() -> shadowOf(screen).getDialogById(3) == null, 10000);
        // On failure the latest dialog is the progress dialog itself, which the error test relies
        // on.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(final Dialog dialog, final int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void assetTrackShowsTheTagsOfItsFile() {
        Audio366367 screen = SoundboardScreenTest.launch();
        Dialog dialog = askInfo(screen, 2);

        assertTrue(dialog.isShowing());
        assertEquals("Face Slap", text(dialog, R.id.title_text));
        assertEquals("Slapping Sounds", text(dialog, R.id.artist_text));
        assertEquals("Slaps", text(dialog, R.id.album_text));
        assertEquals("2026", text(dialog, R.id.year_text));
        assertEquals("A slap across the face.", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsItsServersStatus() throws Exception {
        // The expected text maps 3 to listeners, 10 to peak, 100 to max and 128 to bitrate.
        // Everything after the sixth comma becomes the song, comma included.
        statusPage = "<html><body>3,1,10,100,5,128,Artist - Song, live</body></html>";
        // The stream URL uses the path /;stream on the server's host and port, while the server
        // answers only /7.html, where the status page is served.
        SoundboardScreenTest.savePlaylist(new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/;stream"},
                new String[]{"Radio"}, new String[]{"LIVE_STREAM"});
        Dialog dialog = askInfo(SoundboardScreenTest.launch(), 0);

        assertTrue(dialog.isShowing());
        // The expected text joins lines with the JVM's line separator, so the dialog must build
        // its text with that same separator.
        String lineSeparator = System.getProperty("line.separator");
        assertEquals("Radio" + lineSeparator + lineSeparator + "Artist - Song, live", text(dialog, R.id.title_text));
        assertEquals(String.join(lineSeparator, "Stream online", "Listeners: 3 of 100", "Peak listeners: 10",
                "Max listeners: 100", "Bitrate: 128 kbps"), text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void unreadableTrackOrStatusEndsInTheErrorToast() throws Exception {
        statusPage = "<html><body>no status here</body></html>";
        // Row 0 is an asset whose file does not exist and row 1 a stream whose status page has no
        // status line: two different ways to reach the same error toast.
        SoundboardScreenTest.savePlaylist(new String[]{"missing.wav",
                        "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream"},
                new String[]{"Missing", "Radio"}, new String[]{"ASSET", "LIVE_STREAM"});
        Audio366367 screen = SoundboardScreenTest.launch();

        for (int row = 0; row < 2; row++) {
            Dialog dialog = askInfo(screen, row);
            // A failed lookup leaves the progress dialog as the latest one, while id 3 must
            // already have been removed.
            assertTrue(dialog instanceof ProgressDialog);
            assertNull(shadowOf(screen).getDialogById(3));
            assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
            // Resetting the toasts keeps the second row's check from passing on the first row's
            // message.
            ShadowToast.reset();
        }
    }
}
