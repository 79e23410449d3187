/*
 * Opens the track info dialog from playlist rows of the Audio34627 activity and checks the six
 * texts it shows. Tags come from Robolectric's MediaMetadataRetriever shadow, and LocalSoundServer
 * answers for the remote sound, the stream and its /7.html status page. launch replaces any
 * running server with a fresh one, builds the activity and runs the services it started.
 * restartServer brings the server back after tests that stopped it. openTrackInfo drives the row's
 * context menu and polls until the activity reports the dialog. closeDialog dismisses the dialog
 * and removes it so the next open builds a new one.
 */
package com.mivorio.dev230101.app308857;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev230101.app308857.stubs.LocalSoundServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info from a row's context menu, with the stub server as the remote host. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Both URLs point at LocalSoundServer.PORT; GONG is served as a WAV file and STREAM as an
     * endless stream.
     */
    private static final String GONG = "http://localhost:18230/sounds/gong.wav";
    private static final String STREAM = "http://localhost:18230/stream";
    /**
     * The expected multi-line texts are joined with the JVM's line separator.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * The server started in launch; tests stop it to make the host unreachable.
     */
    private LocalSoundServer server;
    /**
     * Its showingTrackInfo and lastBad7Html fields are read directly.
     */
    private Audio34627 activity;

    @Before
    public void launch() throws IOException {
        SystemHost.install();
        // A fresh server, so its listener counts start at zero.
        LocalSoundServer.start().stop();
        server = LocalSoundServer.start();
        activity = Robolectric.buildActivity(Audio34627.class).setup().get();
        SystemHost.runStartedServices();
    }

    @After
    public void restartServer() throws IOException {
        // start() returns the running server if there is one, so this only starts a new server
        // after a test has stopped it.
        LocalSoundServer.start();
    }

    /** Picks "Track info" (group 6) from the row's context menu and waits for the answer. */
    private void openTrackInfo(int index) throws InterruptedException {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // findViewByPosition gives null for a row that is not laid out, so the row is scrolled to
        // and the looper idled first.
        recycler.scrollToPosition(index);
        SystemHost.idle();
        View row = recycler.getLayoutManager().findViewByPosition(index);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Fills the menu the way a long press would.
        row.createContextMenu(menu);
        MenuItem trackInfo = null;
        // Keeps the last item in group 6; if there is none, trackInfo stays null.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                trackInfo = menu.getItem(i);
            }
        }
        activity.onContextItemSelected(trackInfo);
        // Waits up to 200 × 50 ms, about 10 s, idling the looper so results posted back from other
        // threads run; on a timeout the later asserts fail instead.
        for (int wait = 0; wait < 200 && !activity.showingTrackInfo; wait++) {
            SystemHost.idle();
            Thread.sleep(50);
        }
    }

    /** The dialog's title, artist, album, year, stream status and description ("" when hidden). */
    private List<String> texts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            // A hidden field counts as "", so the list always has six entries in a fixed order.
            texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : "");
        }
        return texts;
    }

    private void closeDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dismissal that the button click posted.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's showDialog prepares a managed dialog only when it creates it (a device
        // prepares it on every show), so the next track info gets a new one.
        activity.removeDialog(2);
    }

    /** The phone's tag reader: tells it what it finds in one sound. */
    private static void tags(DataSource source, String title, String artist, String album, String year) {
        // The shadow answers a retriever whose data source equals this one with these values.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatus() throws Exception {
        // Asset descriptors are told apart by their offset in the app's package.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        // With the transform above, the key is "asset@" plus this offset, so a retriever opened on
        // the same asset gets the same key.
        AssetFileDescriptor bell = activity.getAssets().openFd("Audio34627/bell.wav");
        tags(DataSource.toDataSource(bell.getFileDescriptor(), bell.getStartOffset(), bell.getLength()),
                "Bell", "Soundboard Samples", "Shipped Sounds", "2023");
        // Closed once the key is registered, since only the offset is kept.
        bell.close();
        tags(DataSource.toDataSource(GONG), "Gong", "Localhost Ensemble", "Stub Sounds", "2023");

        openTrackInfo(0);
        assertEquals(asList("Bell", "Soundboard Samples", "Shipped Sounds", "2023", "", ""), texts());
        closeDialog();
        openTrackInfo(2);
        assertEquals(asList("Gong", "Localhost Ensemble", "Stub Sounds", "2023", "", ""), texts());
        closeDialog();

        // Keeps one stream connection open while the dialog loads. The server counts a listener
        // before it sends any frame, so once read returns, the status page reports 1 current, 1
        // unique and peak 1.
        try (InputStream listener = new URL(STREAM).openStream()) {
            listener.read(new byte[417]);
            openTrackInfo(3);
        }
        // The stream's item title, a blank line, then the song title; the artist, album and year
        // fields stay hidden.
        assertEquals(asList("Live Stream" + NL + NL + "Localhost Ensemble - Evening Chimes", "", "", "",
                "Stream is online" + NL + "Listeners: 1 (1 unique)" + NL + "Peak listeners: 1" + NL
                        + "Maximum listeners: 32" + NL + "Bitrate: 128 kbit/s", "Live audio from the sound server."), texts());
    }

    @Test
    public void statusServerDownShowsTimeoutText() throws InterruptedException {
        // With no server, the status request cannot be answered and the title field shows the
        // timeout text.
        server.stop();
        openTrackInfo(3);
        assertEquals(activity.getString(R.string.metadata_status_timeout), texts().get(0));
    }

    @Test
    public void unreadableStatusPageIsNotAskedAgain() throws Exception {
        server.stop();
        AtomicInteger requests = new AtomicInteger();
        // Takes over the port with a handler for /7.html only; its page has no comma fields, and
        // every request to it is counted.
        HttpServer statusServer = HttpServer.create(new InetSocketAddress("127.0.0.1", LocalSoundServer.PORT), 0);
        statusServer.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = "<html><body>Server is starting</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        statusServer.start();
        try {
            openTrackInfo(3);
            // Only the item's title and description; no stream status.
            assertEquals(asList("Live Stream", "", "", "", "", "Live audio from the sound server."), texts());
            // The activity records the URL whose status page could not be read.
            assertEquals(STREAM, activity.lastBad7Html);
            closeDialog();
            openTrackInfo(3);
            assertEquals("Live Stream", texts().get(0));
            // The second open made no new request to the status page.
            assertEquals(1, requests.get());
        } finally {
            statusServer.stop(0);
        }
    }

    @Test
    public void soundWithoutTagsShowsErrorText() throws InterruptedException {
        // The tag reader finds no tags in horn.wav: it was told none.
        openTrackInfo(1);
        // With no tags found, the error text appears in the title field.
        assertEquals(activity.getString(R.string.metadata_status_error), texts().get(0));
    }

    @Test
    public void statusPageParsing() {
        // The fields are taken in the order current, status, peak, max, unique, bitrate; the song
        // title keeps the commas that follow.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,1,7,100,2,64,Artist - Song, Part 2</body></html>");
        assertEquals(asList(3, 1, 7, 100, 2, 64), asList(info.currentListeners, info.streamStatus,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Artist - Song, Part 2", info.getSongTitle());
        // Null both for a body without the comma fields and for a field that is not a number.
        assertNull(ShoutcastInfo.parse("<html><body>Server is starting</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>3,1,x,100,2,64,Song</body></html>"));
    }
}
