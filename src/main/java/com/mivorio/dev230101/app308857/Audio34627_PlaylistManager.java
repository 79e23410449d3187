/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action, and reports each outcome as a local broadcast. Loading
 * reads a file through Playlist.PlaylistFile and checks its age; expanding rebuilds the current
 * playlist from string-array resources through Playlist.PlaylistExpander; saving writes a playlist
 * to a private app file. The static currentPlaylist carries the result of a load or expand into
 * later expand and save requests. Every status change is also written to shared preferences, so
 * the static is* helpers can query it without a service instance. A CANCEL intent is caught on the
 * main thread in onStartCommand, which marks the active file or expander while the worker is still
 * using it.
 */
package com.mivorio.dev230101.app308857;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists asynchronously.
 * It also contains a static helper method to create the Intent for the load operation.
 */
public class Audio34627_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and stays readable through the package-level
     * getter and setter; a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent on the main thread and checked by the worker, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the file being read or written so that onStartCommand and onDestroy can mark it
     * CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * The name passed to the IntentService constructor is used to name its worker thread.
     */
    public Audio34627_PlaylistManager() {
        super("Audio34627_PlaylistManager");
    }

    /**
     * Every action string used in this class starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev230101.app308857.Audio34627.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return (status);
    }

    /**
     * commit() writes synchronously, so the persisted status is already in place before the
     * broadcast that follows each call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev230101.app308857.Audio34627.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Factory method to make the desired Intent for load action.
     */
    static Intent createLoadIntent(Context context, String resourceName) {
        // The explicit component class routes this intent to this service regardless of which app
        // components declare the action.
        Intent intent = new Intent("com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.action.LOAD", null, context,
                Audio34627_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.FILENAME", resourceName);
        // a max age of 0 disables the staleness check
        intent.putExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through the in-process LocalBroadcastManager, so only receivers in this
        // app see them.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // make sure any active file operation is cancelled...
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null &&
                    (playlistFile.state == Playlist.PlaylistFile.FileState.READING ||
                            playlistFile.state == Playlist.PlaylistFile.FileState.WRITING)) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        // Only an expander that is STARTED or ACTIVE is cancelled; a finished one is left alone.
        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.ACTIVE ||
                        playlistExpander.state == Playlist.PlaylistExpander.ExpandState.STARTED)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null whenever no playlist was built. If load leaves the file busy or FAILED, no
     * status is set here, so the status stays LOADING and onHandleIntent decides what to report.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // load the file
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                if (!playlistFile.isBusy()) {
                    if (playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                        // check that we got something and not too stale...
                        long age = now - playlistFile.savedAt;
                        // With maxAge 86400000 (one day) and savedAt two days before now, age is
                        // 172800000 > maxAge, so the result is STALE. A savedAt in the future
                        // gives a negative age, which is also STALE unless maxAge <= 0 turns the
                        // check off.
                        if (maxAge <= 0L || (age >= 0 && age <= maxAge)) {
                            playlist = new Playlist(playlistFile, this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told about the new playlist before the broadcast is
                            // sent.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.action.LOAD".equals(action)) {
                // Intents arrive here one at a time, in the order they were started.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAge = intent.getLongExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty name skips loading and reports ERROR_LOADING, and the error
                // broadcast carries no FILENAME extra because the name is null or empty.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // A file still busy after load, a CANCEL flag, or a cancelled expander all end
                    // in CANCELLED_LOADING. A file that ended FAILED but not busy gives a null
                    // playlist and the NOT_LOADED broadcast, whose STATUS is still LOADING.
                    if (!cancelled && !(playlistFile != null && playlistFile.isBusy())
                            && !(playlistExpander != null && playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.broadcast.PLAYLIST_LOADED"); // the action it will respond to
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist see the new list.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.FILENAME", fileName);
                                broadcastIntent.putExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // notify playlist could not be loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); // the action it will respond to
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.FILENAME", fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                if (currentPlaylist != null) {
                    // The id is taken now because currentPlaylist is replaced by the expanded list
                    // further down.
                    String playlistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.FILENAME");
                    // A null fileName passes the empty check here, and savePlaylist then rejects
                    // it and reports ERROR_SAVING.
                    final boolean save = (!"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (!cancelled) {
                        // expand the playlist...
                        if (currentPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.trackType);
                                if (playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    playlistExpander.resourceName = currentPlaylist.source;
                                    playlistExpander.title = currentPlaylist.name;
                                    playlistExpander.description = currentPlaylist.description;
                                    playlistExpander.trackType = currentPlaylist.trackType;
                                    // The expander copies source, name, description and track type
                                    // from the current playlist, then builds a new playlist from
                                    // the four parallel resource arrays.
                                    playlist = playlistExpander.withEntries(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlist = null;
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    // The expander can be cancelled from the main thread while it is building, so
                    // this is checked after build returns and before the result is used.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, since a service waiting
                        // for this list takes it and plays from its items.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); // the action it will respond to
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.FILENAME");
                // currentPlaylist may be null here; savePlaylist then reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if ("com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.action.CANCEL".equals(action)) {
                // cancel is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(final Playlist playlist, final String resourceName) {
        // A null playlist or a null or empty name skips straight to ERROR_SAVING at the bottom.
        if (playlist != null && resourceName != null && !"".equals(resourceName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            // serialise the playlist file
            try {
                // WRITING lets onDestroy and onStartCommand recognise a write in progress.
                playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;
                DataOutputStream dos = null;
                try {
                    // open file output stream
                    dos = new DataOutputStream(
                            new BufferedOutputStream(
                                    openFileOutput(resourceName, Context.MODE_PRIVATE)));
                    playlistFile.write(dos);
                    playlistFile.state = Playlist.PlaylistFile.FileState.DONE;
                } catch (IOException e) {
                    // The state is set to FAILED and the exception rethrown, so the outer catch
                    // falls through to the ERROR_SAVING report.
                    playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                    throw (e);
                } finally {
                    if (dos != null) {
                        // flush sits in its own try so that close still runs if flush throws; that
                        // exception also reaches the outer catch.
                        try {
                            dos.flush();
                        } finally {
                            dos.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                // notify playlist has been saved
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.broadcast.PLAYLIST_SAVED"); // the action it will respond to
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.FILENAME", resourceName);
                broadcastManager.sendBroadcast(broadcastIntent);
                // The early return keeps a successful save from reaching the error report below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(resourceName, null);
    }

    /**
     * The STATUS extra comes from the status field, so callers must call setStatus first, as every
     * call site does; null arguments leave their extras out.
     */
    private void broadcastError(String fileName, String playlistId) {
        // notify error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.broadcast.ERROR"); // the action it will respond to
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcastIntent.putExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle cancel as a special case, so we don't have to wait until
        // all the pending commands have been processed
        if (intent != null && "com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
            // stopSelf() without a start id asks the service to stop even if other intents are
            // still queued.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing for it.
        return (super.onStartCommand(intent, flags, startId));
    }
}
