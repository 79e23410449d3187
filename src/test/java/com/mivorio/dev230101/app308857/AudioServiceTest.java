package com.mivorio.dev230101.app308857;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Sounds played from a tap on a row, and from a download that ends in playing. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.mivorio.dev230101.app308857.extra.";

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        SystemHost.install();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String notificationText(AudioService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void tappedRowPlaysInSoundboardService() {
        SoundboardService service = SystemHost.service(SoundboardService.class);
        Audio34627 activity = Robolectric.buildActivity(Audio34627.class).setup().get();
        SystemHost.runStartedServices();
        idle(100);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);

        recycler.getChildAt(1).performClick();
        SystemHost.runStartedServices();
        assertTrue(service.isPlaying());
        assertEquals("horn.wav", service.getCurrentItem().uri);
        assertEquals("Horn (playing)", notificationText(service));

        idle(400);
        recycler.getChildAt(1).performClick();
        SystemHost.runStartedServices();
        assertTrue(service.isPlaying());
        assertEquals(0, service.getCurrentPosition());

        // Repeat off: at its end the next sound follows
        idle(1100);
        assertEquals("http://localhost:18230/sounds/gong.wav", service.getCurrentItem().uri);
        assertEquals("Gong (playing)", notificationText(service));
    }

    @Test
    public void downloadedTrackPlaysOnceItsListIsLoaded() throws Exception {
        // The screen's list, saved by the playlist manager as after an expansion
        Playlist playlist = SoundboardServiceTest.screenPlaylist(context);
        Audio34627_PlaylistManager.setCurrentPlaylist(playlist);
        context.startService(new Intent("com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.action.SAVE", null,
                context, Audio34627_PlaylistManager.class)
                .putExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.FILENAME", "Audio34627_playlist.json"));
        SystemHost.runStartedServices();

        sendGongPlayIntent(playlist.id);
        SystemHost.runStartedServices();

        AudioService service = SystemHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("http://localhost:18230/sounds/gong.wav", service.getCurrentItem().uri);
        assertEquals("Gong", notificationText(service));
    }

    /** The intent the screen hands the cache service, sent when the download is done */
    private void sendGongPlayIntent(String playlistId) throws Exception {
        Intent playIntent = new Intent("com.mivorio.dev230101.app308857.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra(EXTRA + "TRACK_INDEX", 2);
        playIntent.putExtra(EXTRA + "PLAYER_TYPE", 1);
        playIntent.putExtra(EXTRA + "PLAYLIST_ID", playlistId);
        playIntent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio34627_PlaylistManager.getActionPrefix());
        playIntent.putExtra(EXTRA + "TITLE", "Gong");
        Intent loadIntent = Audio34627_PlaylistManager.createLoadIntent(context, "Audio34627_playlist.json");
        playIntent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, loadIntent, 0));
        PendingIntent.getService(context, 2, playIntent, 0).send();
    }

    @Test
    public void downloadedTrackPlaysFromTheListExpandedWhenNoneWasSaved() throws Exception {
        Audio34627_PlaylistManager.setCurrentPlaylist(null);
        sendGongPlayIntent("Audio34627/playlist_308857_230101_34627");
        SystemHost.runStartedServices();
        AudioService service = SystemHost.service(AudioService.class);
        assertFalse(service.isPlaying());

        // the screen then expands its list from the arrays
        Robolectric.buildActivity(Audio34627.class).setup();
        SystemHost.runStartedServices();
        assertTrue(service.isPlaying());
        assertEquals("http://localhost:18230/sounds/gong.wav", service.getCurrentItem().uri);
    }
}
