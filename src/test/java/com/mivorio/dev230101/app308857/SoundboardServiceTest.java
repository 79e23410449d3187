/*
 * Drives SoundboardService by calling onStartCommand with action intents, then checks the playing
 * URI, the paused or stopped state, the foreground notification and any error broadcasts. setUp
 * creates the service with Robolectric and gives it the playlist built from the Audio34627
 * resource arrays. It also registers a local receiver that collects error messages into errors.
 * Each send runs one command and then drains the main looper without moving the clock. Tests that
 * depend on a track ending move the clock on with idle(millis).
 */
package com.mivorio.dev230101.app308857;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** SoundboardService driven with the intents the screen sends; every sound lasts one second. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Prefix for action names; the helpers append the action, as in ACTION + "PLAY".
     */
    private static final String ACTION = "com.mivorio.dev230101.app308857.soundboard.action.";
    /**
     * Prefix for extra keys; TRACK_INDEX and ERROR_MESSAGE are appended to it.
     */
    private static final String EXTRA = "com.mivorio.dev230101.app308857.extra.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp; a test expects it to be empty or to hold a
     * single message.
     */
    private final List<String> errors = new ArrayList<>();
    private SoundboardService service;
    private Playlist playlist;

    /**
     * Package-visible and static so it can be called from outside this class. The tests' indices
     * follow from this playlist: play(0) gives bell.wav, play(1) gives horn.wav and play(3) gives
     * the stream.
     */
    static Playlist screenPlaylist(Context context) {
        Resources res = context.getResources();
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = "Audio34627/playlist_308857_230101_34627";
        builder.ordering = Playlist.Ordering.MANUAL;
        builder.setTracks(res.getStringArray(R.array.Audio34627_track_files), res.getStringArray(R.array.Audio34627_track_titles),
                res.getStringArray(R.array.Audio34627_track_descriptions), res.getStringArray(R.array.Audio34627_track_types));
        return builder.build();
    }

    @Before
    public void setUp() {
        // Installed before the service is built, so it is in place when the service's onCreate
        // runs.
        SystemHost.install();
        // create() runs onCreate only; commands reach the service through direct onStartCommand
        // calls, not through startService.
        service = Robolectric.buildService(SoundboardService.class).create().get();
        playlist = screenPlaylist(context);
        // The same Playlist object that the tests later inspect and change, through
        // getCurrentIndex and items.
        service.setPlaylist(playlist);
        IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app308857.broadcast.ERROR");
        // IntentFilter matches only if every category the intent carries is in the filter, so this
        // lets an error broadcast that carries DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
    }

    private void send(Intent intent) {
        // Each call passes flags 0 and startId 1.
        service.onStartCommand(intent, 0, 1);
        // Runs the main-looper work that is due now, so the asserts see whatever the service
        // posted.
        idle(0);
    }

    private void send(String action) {
        send(new Intent(ACTION + action, null, context, SoundboardService.class));
    }

    private void play(int index) {
        send(new Intent(ACTION + "PLAY", null, context, SoundboardService.class).putExtra(EXTRA + "TRACK_INDEX", index));
    }

    private static void idle(long millis) {
        // Moves Robolectric's main-looper clock forward and runs the tasks due in that time; for
        // example, idle(1100) is long enough for a one-second track to end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String playing() {
        // Gives null when nothing is playing, so comparing against a URI also proves that playback
        // is running.
        return service.isPlaying() ? service.getCurrentItem().uri : null;
    }

    @Test
    public void actionsDriveThePlayer() {
        play(0);
        assertEquals("bell.wav", playing());
        // The title shows the track title plus "(playing)", which proves the service went to the
        // foreground.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Bell (playing)", notification.extras.getString(Notification.EXTRA_TITLE));
        send("PAUSE");
        assertTrue(service.isPaused());
        send("PLAY_IF_PAUSED");
        assertEquals("bell.wav", playing());
        send("PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        // SKIP moves from index 0 to horn.wav, and REWIND goes back to bell.wav.
        send("SKIP");
        assertEquals("horn.wav", playing());
        send("REWIND");
        assertEquals("bell.wav", playing());
        // URL plays the intent's data URI instead of a playlist index.
        send(new Intent(ACTION + "URL", Uri.parse("http://localhost:18230/sounds/gong.wav"), context, SoundboardService.class));
        assertEquals("http://localhost:18230/sounds/gong.wav", playing());

        // Sent with the global sendBroadcast, not the local manager; idle(0) delivers it, and the
        // service is expected to pause.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertTrue(service.isPaused());

        send("STOP");
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("No track", service.getNowPlayingText());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void repeatModeDecidesWhatFollowsATrackEnd() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        idle(1100);
        assertEquals("horn.wav", playing());
        assertTrue(service.getCurrentPosition() < 1000);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(3);
        assertTrue(service.isStreaming());
        idle(1100);
        assertEquals("bell.wav", playing());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        idle(1100);
        assertEquals("http://localhost:18230/stream", playing());
        idle(1000);
        assertTrue(service.isStopped());
        // After the stop the index stays on the last item played (3), unlike the -1 of a playlist
        // that never played.
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void secondPlayOfThePlayingSoundStartsItAgain() {
        play(0);
        idle(400);
        // About 400 ms in, so the position of 0 checked below can only come from a restart.
        assertTrue(service.getCurrentPosition() >= 400);
        play(0);
        assertEquals("bell.wav", playing());
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void shortFocusLossKeepsTheFocusLastingLossGivesItUp() {
        ShadowAudioManager audioManager = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        service.setAutoResume(true);
        play(0);
        // focusState and audioFocusRequest are read directly from the service's fields.
        assertEquals(AudioService.AudioFocus.Focused, service.focusState);
        // The listener the service passed with its focus request, recorded by ShadowAudioManager.
        AudioManager.OnAudioFocusChangeListener listener = audioManager.getLastAudioFocusRequest().listener;

        // A transient loss pauses playback but keeps the focus and abandons nothing; the later
        // GAIN resumes because auto-resume is on.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        assertEquals(AudioService.AudioFocus.Focused, service.focusState);
        assertNull(audioManager.getLastAbandonedAudioFocusRequest());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("bell.wav", playing());

        // A lasting loss pauses, drops to NoFocus and abandons the very request object that was
        // used to ask for focus.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        assertEquals(AudioService.AudioFocus.NoFocus, service.focusState);
        assertSame(service.audioFocusRequest, audioManager.getLastAbandonedAudioFocusRequest());

        // Without the focus a play waits, paused, until the focus comes
        audioManager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        play(0);
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("bell.wav", playing());
    }

    @Test
    public void nullIntentAndIndexPastTheListChangeNothing() {
        // START_NOT_STICKY for a null intent.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        // Index 9 is past the end: nothing plays and the current index stays at -1.
        play(9);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void missingSoundIsReportedAsError() {
        // The item's uri is changed in place on the shared playlist; the error message uses the
        // title "Bell", not the file name.
        playlist.items.get(0).uri = "missing.wav";
        play(0);
        assertTrue(service.isStopped());
        assertEquals("[Unable to play Bell]", errors.toString());
    }
}
