/*
 * Runs one MediaPlayer at a time, either for a track of a Playlist or for a single URL, driven by
 * start intents whose actions mean play, pause, skip, stop or rewind. A play request for a
 * playlist the service does not hold is parked in pendingPlayIntent. The playlist manager then
 * loads that list and hands it over through the static waitingService reference, and the parked
 * intent is replayed on the main thread. Each track goes through startItem, which builds a player
 * and prepares it asynchronously; onPrepared and setState then drive the state machine. Playing is
 * tied to holding audio focus. Every state change, track change and error goes out as a local
 * broadcast, and subclasses hook in through the empty protected callbacks.
 */
package com.mivorio.dev230101.app308857;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with MediaPlayer: shipped sounds from the playlist's asset folder,
 * remote files and live streams by their URL. It runs in the foreground while it plays, holds the
 * audio focus through an AudioFocusHelper and reports its state with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    /**
     * Lets requestFocus and abandonFocus call the audio manager only when the focus state would
     * actually change.
     */
    enum AudioFocus { NoFocus, Focused }

    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    /**
     * The id is fixed, so each updateNotification replaces the same foreground notification
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    // The service waiting for its playlist from the playlist manager
    private static WeakReference<AudioService> waitingService;

    AudioFocus focusState = AudioFocus.NoFocus;
    AudioFocusHelper audioFocusHelper;
    PlaybackState playbackState = PlaybackState.Stopped;
    // Controls the current player; null while there is none
    PlaybackControl playbackControl;
    /**
     * Starts from getServiceType, is overwritten by each play intent that carries a PLAYER_TYPE
     * extra, and is echoed in every STATE_CHANGED broadcast.
     */
    public int playerType;

    private LocalBroadcastManager broadcastManager;
    private AudioFocusRequest audioFocusRequest;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    // True while the current item is a URL played outside the playlist
    private boolean playingUrl;
    /**
     * Reset by startItem and set on the first move to Playing, so onTrackChanged fires once per
     * track rather than on every resume.
     */
    private boolean trackStarted;
    private String title = "";
    private String notificationText = "";
    private String nowPlayingText;
    private boolean autoResume = true;
    /**
     * Armed when Playing was asked for without focus, or when a transient loss paused playback; an
     * explicit pause, stop, or its own use clears it.
     */
    private boolean resumeOnFocusGain;
    /**
     * Held until a playlist whose id matches this intent's PLAYLIST_ID arrives in
     * onPlaylistReceived.
     */
    private Intent pendingPlayIntent;

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // The subclass hook runs before the next track starts or stop is called.
            onPlaybackCompleted();
            // The playlist's repeat mode decides what follows; a URL outside the list just stops
            if (!playingUrl && playlist != null && playlist.next(Playlist.ChangeReason.COMPLETED)) {
                // playlist.next has already moved the current index, so the track at the new index
                // is played.
                playTrack(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            // Stopping comes before the error broadcast, so receivers already see Stopped.
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            stop();
            broadcastError(getString(R.string.error_unable_to_play, getTitle()));
            return true;
        }
    };

    // Actions

    public String getPlayAction() {
        // Because these are methods, a subclass can override the action strings; onStartCommand
        // matches the incoming action against them.
        return "com.mivorio.dev230101.app308857.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev230101.app308857.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev230101.app308857.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.mivorio.dev230101.app308857.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev230101.app308857.audio.action.REWIND";
    }

    // Service type and flags: the player type it reports, and what onStartCommand returns

    int getServiceType() {
        // This type is reported until a play intent supplies another.
        return 1;
    }

    int getServiceFlags() {
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    // Lifecycle

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper(this);
        playerType = getServiceType();
        // getNowPlayingText has text before any track starts; stop sets this same text again.
        nowPlayingText = getString(R.string.no_track);
        // Notification channels exist only from Android O. Creating a channel whose id already
        // exists does not make a second one, so every onCreate can do it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // stop releases the player, gives up focus and leaves the foreground before the service
        // goes away.
        stop();
        // The static reference is cleared only if it still points here, so a newer waiting service
        // is not dropped.
        if (waitingService != null && waitingService.get() == this) {
            waitingService = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing, but the service flags are still
        // returned.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                // A pause from an intent gives up focus, so a later focus gain does not resume
                // playback.
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return getServiceFlags();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    // Callbacks for subclasses

    protected void onTrackChanged(String trackName, long trackLength) {
    }

    protected void onTitleChanged(String title) {
    }

    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    /**
     * Called from the completion listener, before the next track is chosen.
     */
    protected void onPlaybackCompleted() {
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playing asks for focus; without it the track waits as Paused. The service enters the
        // foreground only here, after preparing, and leaves it in stop.
        setState(PlaybackState.Playing);
        setNotificationText(getTitle());
        updateNotification();
    }

    // Playlist hand-over from the playlist manager, which calls these on its worker thread

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        // Loads and expansions take the same path; onPlaylistReceived decides by id whether to use
        // the list.
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        // A weak reference, so a waiting service that is gone is not kept alive; with nothing
        // waiting, the playlist is ignored.
        final AudioService service = waitingService != null ? waitingService.get() : null;
        if (service != null && playlist != null) {
            // Posting to the main looper runs onPlaylistReceived and play on the same thread as
            // onStartCommand, so service fields are touched from one thread only.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistReceived(playlist);
                }
            });
        }
    }

    private void onPlaylistReceived(Playlist newPlaylist) {
        Intent intent = pendingPlayIntent;
        // A list with a different id, or with no id, is ignored, and the service keeps waiting.
        if (intent != null && newPlaylist.id != null && newPlaylist.id.equals(intent.getStringExtra("com.mivorio.dev230101.app308857.extra.PLAYLIST_ID"))) {
            pendingPlayIntent = null;
            // With the new list set, play finds the PLAYLIST_ID equal to playlist.id and plays
            // instead of parking the intent again.
            waitingService = null;
            setPlaylist(newPlaylist);
            play(intent);
        }
    }

    // Playback

    void play(Intent intent) {
        // If the intent has no PLAYER_TYPE extra, the current type is kept.
        playerType = intent.getIntExtra("com.mivorio.dev230101.app308857.extra.PLAYER_TYPE", playerType);
        String playlistId = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.PLAYLIST_ID");
        // For example, a service holding list "a" parks an intent for list "b", while an intent
        // with no PLAYLIST_ID plays from the list it already holds.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The track is in a list this service does not hold: the playlist manager loads it and
            // hands it over, then this intent is played
            pendingPlayIntent = intent;
            waitingService = new WeakReference<>(this);
            PendingIntent loadIntent = intent.getParcelableExtra("com.mivorio.dev230101.app308857.extra.PLAYLIST_LOAD_INTENT");
            // Without a load intent, the request stays parked until a matching list is handed over
            // some other way.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // If the load intent can no longer be sent, the request is dropped and nothing
                    // waits any more.
                    pendingPlayIntent = null;
                    waitingService = null;
                }
            }
            return;
        }
        if (playlist == null) {
            // With no playlist and no id to load, there is nothing to play.
            return;
        }
        int index = intent.getIntExtra("com.mivorio.dev230101.app308857.extra.TRACK_INDEX", -1);
        // No index means the current track, or the first one
        if (index == -1) {
            // For example, a newly loaded list whose current index is -1 starts at track 0.
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        }
        if (!playlist.isValidIndex(index)) {
            // An index out of range is ignored without an error broadcast.
            return;
        }
        // The same index and the same uri (compared ignoring case) counts as the same track. A URL
        // played outside the list never matches, so it is replaced.
        if (playbackState != PlaybackState.Stopped && !playingUrl && playlist.isCurrentIndex(index)
                && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            // The track already playing keeps playing; a paused one resumes
            if (playbackState == PlaybackState.Paused) {
                setState(PlaybackState.Playing);
            }
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // getQueuePosition reports this value. Clearing playingUrl lets the completion listener
        // move through the playlist again.
        playlist.queuePosition = index;
        playingUrl = false;
        startItem(item);
    }

    void playUrl(Intent intent) {
        String url = intent.getDataString();
        // An intent with no data URL is ignored.
        if (url == null) {
            return;
        }
        String urlTitle = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.TITLE");
        playingUrl = true;
        // The title falls back to the URL itself. The REMOTE type keeps seeking allowed.
        startItem(new AudioItem(url, urlTitle != null ? urlTitle : url, null, AudioItem.Type.REMOTE));
    }

    private void startItem(AudioItem item) {
        // The old player is released first, so only one player exists; this also clears
        // playbackControl.
        releasePlayer();
        currentItem = item;
        title = item.title != null ? item.title : "";
        trackStarted = false;
        nowPlayingText = title;
        // The track broadcasts go out before preparing, so screens show the new title while the
        // state is Preparing.
        broadcast("com.mivorio.dev230101.app308857.broadcast.TRACK_CHANGED");
        broadcast("com.mivorio.dev230101.app308857.broadcast.NOW_PLAYING_TEXT_CHANGED");
        onTitleChanged(title);

        final MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(getAudioAttributes());
        // A partial wake lock keeps the CPU running while the player plays with the screen off; it
        // needs the WAKE_LOCK permission.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        try {
            if (item.isAsset()) {
                // The path is the playlist's asset folder plus the item uri, e.g. "sounds" and
                // "rain.mp3" give "sounds/rain.mp3". openFd throws an IOException for an asset
                // that cannot be opened this way, and the catch below handles it.
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.assetFolder + "/" + item.uri);
                try {
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // setDataSource lets the caller close the descriptor once it returns.
                    descriptor.close();
                }
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
        } catch (IOException e) {
            // The player field is never set for a failed item, so stop has no player to release.
            mediaPlayer.release();
            stop();
            broadcastError(getString(R.string.error_unable_to_play, title));
            return;
        }
        player = mediaPlayer;
        // The control is bound to this player; releasePlayer sets it back to null when the player
        // goes.
        playbackControl = new PlaybackControl() {
            @Override
            public boolean isActionSupported(Action action) {
                // A live stream cannot seek
                return action == Action.SEEK_TO && !isStreaming();
            }

            @Override
            public void seekTo(int position) {
                mediaPlayer.seekTo(position);
                // The broadcast carries the requested position, not the position the player ends
                // up at.
                Intent intent = new Intent("com.mivorio.dev230101.app308857.broadcast.POSITION_CHANGED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev230101.app308857.extra.SEEK_POSITION", position);
                broadcastManager.sendBroadcast(intent);
            }
        };
        // Preparing is set before prepareAsync; onPrepared or the error listener follows.
        setState(PlaybackState.Preparing);
        mediaPlayer.prepareAsync();
    }

    void pause(boolean giveUpFocus) {
        // Only Playing changes to Paused; any other state is left as it is.
        if (playbackState == PlaybackState.Playing) {
            setState(PlaybackState.Paused);
        }
        if (giveUpFocus) {
            // Giving up focus also disarms the automatic resume.
            resumeOnFocusGain = false;
            abandonFocus();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    void skip() {
        // If next returns false, nothing changes and the current playback goes on.
        if (playlist != null && playlist.next(Playlist.ChangeReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    void rewind() {
        // If previous returns false, the current track is kept.
        if (playlist != null && playlist.previous()) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    void stop() {
        releasePlayer();
        resumeOnFocusGain = false;
        // When the service is already stopped, no repeat STATE_CHANGED broadcast or
        // onPlaybackStopped call is made.
        if (playbackState != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        nowPlayingText = getString(R.string.no_track);
        broadcast("com.mivorio.dev230101.app308857.broadcast.NOW_PLAYING_TEXT_CHANGED");
        abandonFocus();
        // Passing true also removes the notification.
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        playbackControl = null;
    }

    /**
     * Playing starts the player, once the audio focus is held; without it the player waits paused
     * for the focus. Paused pauses the player.
     */
    void setState(PlaybackState state) {
        // Example: Playing is requested but focus is refused. The state stored becomes Paused with
        // resume armed, and a later AUDIOFOCUS_GAIN calls setState(Playing) again.
        if (state == PlaybackState.Playing) {
            requestFocus();
            if (focusState != AudioFocus.Focused) {
                resumeOnFocusGain = true;
                state = PlaybackState.Paused;
            } else if (player != null && !player.isPlaying()) {
                // The player is started only if it is not already playing; it is also not started
                // while Preparing, because player is set before prepareAsync and onPrepared comes
                // later.
                player.start();
            }
        } else if (state == PlaybackState.Paused && player != null && player.isPlaying()) {
            player.pause();
        }
        // The stored state is the adjusted one, so callers can ask for Playing and end up with
        // Paused.
        playbackState = state;
        if (state == PlaybackState.Playing) {
            if (!trackStarted && player != null) {
                trackStarted = true;
                // The duration is read only once the player has reached Playing, which is after
                // preparing.
                onTrackChanged(title, player.getDuration());
            }
            onPlaybackStarted();
        } else if (state == PlaybackState.Paused) {
            onPlaybackPaused();
        } else if (state == PlaybackState.Stopped) {
            onPlaybackStopped();
        }
        // The broadcast is sent on every call, even if the state has not changed.
        Intent intent = new Intent("com.mivorio.dev230101.app308857.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app308857.extra.STATE", state.name());
        intent.putExtra("com.mivorio.dev230101.app308857.extra.PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    // Audio focus

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest createAudioFocusRequest() {
        // The same request is passed when abandoning the focus
        if (audioFocusRequest == null) {
            // The request is built lazily and needs audioFocusHelper, which onCreate sets before
            // any playback.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    void requestFocus() {
        // Android O and later use the request object, older versions the stream type. If the
        // request is refused, the state stays NoFocus.
        if (focusState != AudioFocus.Focused && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocusHelper.requestFocus(createAudioFocusRequest()) : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))) {
            focusState = AudioFocus.Focused;
        }
    }

    void abandonFocus() {
        // The call is made only while focus is held. If the manager refuses to abandon, the state
        // stays Focused.
        if (focusState == AudioFocus.Focused && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocusHelper.abandonFocus(createAudioFocusRequest()) : audioFocusHelper.abandonFocus())) {
            focusState = AudioFocus.NoFocus;
        }
    }

    /**
     * A lasting loss pauses and gives the focus up; a short loss pauses and keeps it, resuming
     * when it comes back if auto-resume is on.
     */
    void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusState = AudioFocus.Focused;
                // Playback resumes only if resume was armed and it is still paused; an explicit
                // pause in between has disarmed it.
                if (resumeOnFocusGain && isPaused()) {
                    resumeOnFocusGain = false;
                    setState(PlaybackState.Playing);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A lasting loss gives up focus, which also disarms the resume.
                pause(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // A duck request is handled like a transient loss: playback pauses instead of
                // getting quieter, and focus is kept.
                if (isPlaying()) {
                    pause(false);
                    resumeOnFocusGain = autoResume;
                }
                break;
        }
    }

    // Notification

    void setNotificationText(String text) {
        // The text is only stored here; it appears at the next updateNotification.
        notificationText = text;
    }

    String getTitle() {
        return title;
    }

    void updateNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(notificationText)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        // Each call both updates the notification and puts the service in the foreground.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    // Broadcasts

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent("com.mivorio.dev230101.app308857.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app308857.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    // State the screen reads

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // The mode is kept on the playlist itself, so it goes with that list; without a playlist
        // the call does nothing.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    int getCurrentPosition() {
        // Returns -1 when there is no player, or while the state is Preparing or Stopped.
        return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
    }

    int getQueuePosition() {
        // Returns 0 when there is no playlist.
        return playlist != null ? playlist.queuePosition : 0;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    boolean isActive() {
        return playbackState != PlaybackState.Stopped;
    }

    boolean isStreaming() {
        // playbackControl uses this to refuse seeking on a live stream.
        return currentItem != null && currentItem.type != null && currentItem.type.isLiveStream();
    }
}
