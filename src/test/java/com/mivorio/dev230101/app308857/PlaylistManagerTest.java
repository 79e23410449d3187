/*
 * Drives Audio34627_PlaylistManager by calling onHandleIntent directly, using the action and extra
 * names the screen uses, and records every local broadcast the manager sends. The current playlist
 * is static and shared by the manager, the screen and these tests, so each test clears it first.
 * The saved status and the JSON file in the files directory persist between the calls within one
 * test. The run helper clears the recorded broadcasts, handles one intent, idles the looper and
 * returns the broadcasts as "ACTION STATUS" strings, so assertions compare plain lists.
 */
package com.mivorio.dev230101.app308857;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The playlist manager driven with the intents the screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are this prefix plus "action." or "broadcast." and a name, and sent() strips the
     * broadcast part back off.
     */
    private static final String PREFIX = "com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.";
    /**
     * Extra keys use this shorter prefix, which lacks the Audio34627 segment found in PREFIX.
     */
    private static final String EXTRA = "com.mivorio.dev230101.app308857.PlaylistManager.extra.";
    private static final String FILE = "Audio34627_playlist.json";
    /**
     * One day in milliseconds. It is the max age the load helper sends, and it is also the offset
     * used to backdate the file in the stale test.
     */
    private static final long DAY = 86400000L;

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        SystemHost.install();
        // Clears the static current playlist, so each test starts without a list left by an
        // earlier one.
        Audio34627_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // All of an intent's categories must appear in the filter, so adding CATEGORY_DEFAULT
        // accepts broadcasts that carry it as well as broadcasts with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through a main-looper handler, so intents reach this list
        // only after the looper is idled.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Audio34627_PlaylistManager manager() {
        // create runs onCreate only, and no worker thread handles intents here; each intent is
        // handed to onHandleIntent by run.
        return Robolectric.buildIntentService(Audio34627_PlaylistManager.class).create().get();
    }

    /** Runs the intent and returns the broadcasts it sent. */
    private List<String> run(Audio34627_PlaylistManager manager, Intent intent) {
        broadcasts.clear();
        // The call runs on the test thread, so all of the manager's work for this intent is done
        // when it returns.
        manager.onHandleIntent(intent);
        // Delivers the local broadcasts the manager queued into the recording receiver.
        shadowOf(Looper.getMainLooper()).idle();
        return sent();
    }

    /** The broadcasts received, each as "ACTION STATUS". */
    private List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // For example, PREFIX + "broadcast.PLAYLIST_NOT_LOADED" with a STATUS of "NOT_FOUND"
            // becomes "PLAYLIST_NOT_LOADED NOT_FOUND". An intent without a STATUS extra keeps only
            // the name.
            sent.add(broadcast.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
        }
        return sent;
    }

    private Intent intent(String action, String fileName) {
        // The explicit component targets the manager, and the FILENAME extra may be null, as it is
        // for CANCEL.
        return new Intent(PREFIX + "action." + action, null, context, Audio34627_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent load(String fileName) {
        // With a max age of one day, a file saved less than a day ago loads, while an older one is
        // reported as NOT_LOADED with STATUS STALE.
        return intent("LOAD", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
    }

    /** The EXPAND intent as the screen sends it, with the builder's list set first. */
    private Intent expand() {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = "Audio34627/playlist_308857_230101_34627";
        builder.ordering = Playlist.Ordering.MANUAL;
        // Stores a list built with only the id and manual ordering as the current playlist. The
        // EXPAND intent then fills that list from the four resource arrays named in its extras.
        Audio34627_PlaylistManager.setCurrentPlaylist(builder.build());
        return intent("EXPAND", FILE)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio34627_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio34627_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio34627_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio34627_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void firstStartExpandsAndSavesAndALaterStartLoadsTheFreshFile() {
        assertTrue(Playlist.isExpandable(context));
        // No file has been saved yet, so the first load reports NOT_FOUND instead of an error.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(manager(), load(FILE)));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(manager(), expand()));
        assertEquals(PlaylistStatus.SAVED, Audio34627_PlaylistManager.readStatus(context));
        assertTrue(new File(context.getFilesDir(), FILE).exists());
        Playlist expanded = Audio34627_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("Audio34627", expanded.assetFolder);
        assertTrue(expanded.getItem(2).isDownloadable());

        // Clears the static list, so the next load must read the list back from the saved file
        // instead of reusing the expanded one.
        Audio34627_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(asList("PLAYLIST_LOADED"), run(manager(), load(FILE)));
        // The PLAYLIST_ID extra carries the id set in expand(), which shows that the id survives
        // the file round trip.
        assertEquals("Audio34627/playlist_308857_230101_34627", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The file was saved moments ago, well inside the one-day max age, so the status is FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio34627_PlaylistManager.readStatus(context));
        Playlist loaded = Audio34627_PlaylistManager.getCurrentPlaylist();
        assertEquals("Gong", loaded.getItem(2).title);
        assertTrue(loaded.getItem(3).type.isLiveStream());
    }

    @Test
    public void theScreenLoadsItsSavedListFreshWhenRestarted() {
        // setup makes the screen start the manager, and running the started services then produces
        // the saved file.
        ActivityController<Audio34627> screen = Robolectric.buildActivity(Audio34627.class).setup();
        SystemHost.runStartedServices();
        assertTrue(new File(context.getFilesDir(), FILE).exists());
        // Services are run once more after the stop, and the recording is cleared only afterwards.
        // The broadcasts checked below therefore come from the restart alone.
        screen.pause().stop();
        SystemHost.runStartedServices();
        broadcasts.clear();
        screen.restart().resume();
        SystemHost.runStartedServices();
        // The restarted screen loads its saved file and then saves it again, so two broadcasts are
        // expected in that order.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), sent());
        assertEquals(4, ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void aSavedFileOlderThanTheMaxAgeIsStale() throws Exception {
        // The expand saves the file, and the explicit SAVE then rewrites it and reports
        // PLAYLIST_SAVED by itself.
        run(manager(), expand());
        assertEquals(asList("PLAYLIST_SAVED"), run(manager(), intent("SAVE", FILE)));
        File file = new File(context.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Backdates savedAt to one day and one minute ago, which is just past the one-day max age
        // sent by load.
        json.put("savedAt", System.currentTimeMillis() - DAY - 60000L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), run(manager(), load(FILE)));
        // the load intent of the play action has max age 0, which takes any age
        assertEquals(asList("PLAYLIST_LOADED"), run(manager(), Audio34627_PlaylistManager.createLoadIntent(context, FILE)));
    }

    @Test
    public void cancelTurnsALoadAndAnExpandIntoCancelled() {
        run(manager(), expand());
        Audio34627_PlaylistManager manager = manager();
        // The cancel reaches the manager through onStartCommand, not through run. The same manager
        // instance then handles the load and the expand, and each of them ends cancelled.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        assertEquals(asList("ERROR CANCELLED_LOADING"), run(manager, load(FILE)));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio34627_PlaylistManager.readStatus(context));
        // an expand queued behind the cancel ends cancelled, reported once
        assertEquals(asList("ERROR CANCELLED_EXPANDING"), run(manager, expand()));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio34627_PlaylistManager.readStatus(context));
    }

    @Test
    public void anEmptyFileNameIsAnErrorLoading() {
        // An empty file name is reported as ERROR_LOADING, not as NOT_FOUND, and that status is
        // also the one stored.
        assertEquals(asList("ERROR ERROR_LOADING"), run(manager(), load("")));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio34627_PlaylistManager.readStatus(context));
    }
}
