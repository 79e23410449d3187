/*
 * An Android soundboard screen that lists tracks, plays them through a bound audio service and
 * keeps an audio cache service's download state in step with the list. The playlist is built in
 * one of two ways. It can come straight from resource arrays in onCreate. It can also be loaded or
 * expanded by the Audio34627_PlaylistManager service, which hands it back through
 * PlaylistManagerReceiver. Either way bindPlaylist puts it into the RecyclerView adapter, and
 * playTrack or onClick passes it to the audio service. The pending request fields carry a
 * set-as-sound choice across the write-settings and storage-permission round trips, and the
 * trackInfo fields feed the track info dialog and survive recreation through the saved bundle.
 * onStart binds both services and registers the local receivers, and onStop undoes each of those
 * steps.
 */
package com.mivorio.dev230101.app308857;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the list's click and context-menu listener. The track index reaches the handlers either
 * as the callback argument or as the context menu item id.
 */
public class Audio34627 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

  private static boolean defaultEnabled = true;
  /**
   * Static, so one helper serves every instance of this screen. It is only used by
   * isParentReachable.
   */
  private static MivorioActivity.ParentHelper parentHelper = new MivorioActivity.ParentHelper();
  /**
   * Set when the audio binder connects and cleared in onDestroy. Every use checks it for null,
   * because playback requests may arrive before the bind completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  /**
   * The cache service instance from the local binder. When it is null, the download and delete
   * actions fall back to startService intents.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Created anew on each cache-service connection and cancelled in onStop, so at most one sync run
   * belongs to the current start.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * The trackInfo fields are what the track info dialog (id 2) shows. The metadata callbacks fill
   * them, and they are saved and restored under matching bundle keys.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Non-null only while a metadata fetch for this item is in flight. It is saved as
   * "GettingTrackInfo" so a recreated screen knows a fetch was running.
   */
  AudioItem trackInfoItem;
  /**
   * The running fetch task. Cancelling the progress dialog or destroying the activity cancels it
   * and sets it back to null.
   */
  MetadataTask metadataTask;
  /**
   * The URI of the last stream whose metadata fetch failed, and the value shouldFetchMetadata
   * checks against. It is written directly from fetch-listener callbacks, not through the handler.
   */
  volatile String lastBad7Html;
  private boolean playlistExpandable;
  private boolean autoPlayFirstTrack;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause. While it is set,
   * onDestroy and onUserLeaveHint leave playback running.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records that the refresh spinner was asked for before the refresh menu item existed.
   * onCreateOptionsMenu applies it once the item is found.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Decides whether the refresh menu item is kept. It is set only for expandable playlists.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheClient cacheClient;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private int toolbarSwatchColor;
  private String statusText;
  /**
   * The position of this class in activity_000_classes, or -1 when it is not listed. It is used to
   * title the share text.
   */
  int activityIndex = -1;
  /**
   * Holds the pending set-as-sound request. 1, 2 and 3 stand for ringtone, notification and alarm,
   * and -1 means nothing is pending. It is always set and cleared together with pendingItemIndex.
   */
  private int pendingPermissionRequest = -1;
  private int pendingItemIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int primaryTextColor = -536870913;
  private int secondaryTextColor = -536870913;
  /**
   * bound becomes true when the connection callback runs, and binding becomes true as soon as
   * bindService is called. Together they stop onStart from binding twice, and onStop unbinds when
   * either is set.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceBinding = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = false;
  private boolean shareActionEnabled = false;
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  /**
   * The display rotation recorded in onCreate. onPause compares it with the current rotation to
   * tell a rotation apart from the user leaving the screen.
   */
  private int displayRotation = -1;
  /**
   * The track index from the "AutoPlayTrack" intent extra, with -1 meaning none. Whichever runs
   * first with a playlist and a service, the service connection or bindPlaylist, plays it once and
   * resets it.
   */
  private int autoPlayTrack = -1;
  /**
   * When the service has no playlist (null or size 0), this hands it the screen's playlist. When
   * the service already holds an equivalent playlist, this adopts the service's instance so the
   * list shows the service's current index. Any other playlist in the service is left untouched,
   * but a pending auto-play still starts afterwards.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      Audio34627.this.audioService = (AudioService) ((LocalBinder) iBinder).serviceReference.get();
      Audio34627.this.audioServiceBound = true;
      if (Audio34627.this.playlist != null && Audio34627.this.audioService != null) {
        Playlist servicePlaylist = Audio34627.this.audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          Audio34627.this.audioService.setPlaylist(Audio34627.this.playlist);
          Audio34627.this.audioService.playerType = 1;
          Audio34627.this.audioService.setAutoResume(false);
        } else if (Audio34627.this.playlist.isSame(servicePlaylist)) {
          // Replacing the screen's own object with the service's copy makes index changes made by
          // the service visible to the adapter, which is re-pointed just below.
          Audio34627.this.playlist = servicePlaylist;
          Audio34627.this.audioService.playerType = 1;
          Audio34627.this.audioService.setAutoResume(false);
          PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio34627.this.recyclerView.getAdapter();
          if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(servicePlaylist);
          }
        }
        // An explicit auto-play track takes precedence over autoPlayFirstTrack. Both flags are
        // cleared so the auto-play happens only once per connection.
        if (Audio34627.this.autoPlayTrack >= 0) {
          Audio34627.this.playTrack(Audio34627.this.autoPlayTrack);
          Audio34627.this.autoPlayTrack = -1;
          Audio34627.this.autoPlayFirstTrack = false;
        } else if (Audio34627.this.autoPlayFirstTrack) {
          Audio34627.this.playTrack(0);
          Audio34627.this.autoPlayFirstTrack = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      Audio34627.this.audioServiceBound = false;
    }
  };
  /**
   * Makes "audio_cache.dat" the service's open cache. If the service has another named cache open,
   * that cache is registered and saved first. A map with no filename is reopened with true, and no
   * map at all opens with false. After that, a screen-specific cache file is handed to
   * AudioCacheLoader to merge and delete, and a CacheSyncTask is started.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      Audio34627.this.audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceReference.get();
      Audio34627.this.cacheServiceBound = true;
      String cacheFilename = "audio_cache.dat";
      if (cacheFilename.length() > 0) {
        if (audioCacheService.currentMap != null) {
          if (!cacheFilename.equals(audioCacheService.currentFilename)) {
            if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
              audioCacheService.openCache(cacheFilename, true);
            } else {
              // The previous cache is registered and saved before being replaced, so its entries
              // are written out before openCache swaps the map.
              AudioCacheService.registerCache(audioCacheService.currentFilename, audioCacheService.currentMap);
              audioCacheService.saveCache(audioCacheService.currentFilename);
              audioCacheService.openCache(cacheFilename, false);
            }
          }
        } else {
          audioCacheService.openCache(cacheFilename, false);
        }
      }
      String screenCacheFilename = "Audio34627_cache.dat";
      // The merge runs unless isNotFound reports the screen file missing, or the file is already
      // the service's open cache.
      if (screenCacheFilename.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, screenCacheFilename) && !screenCacheFilename.equals(audioCacheService.currentFilename)) {
        Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev230101.app308857.extra.FILENAME", screenCacheFilename);
        intent.putExtra("com.mivorio.dev230101.app308857.extra.MERGE_AND_DELETE", true);
        audioCacheService.startService(intent);
      }
      Audio34627.this.cacheSyncTask = new CacheSyncTask();
      // The task reads its data through this activity reference, which must be set before execute.
      Audio34627.this.cacheSyncTask.activity = Audio34627.this;
      Audio34627.this.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      Audio34627.this.cacheServiceBound = false;
      // Forgets the cache client together with the bound flag. audioCacheService itself is not
      // cleared here.
      Audio34627.this.cacheClient = null;
    }
  };
  /**
   * Each tick sets the time view's visibility from blinkVisible and then flips the flag. Starting
   * from false, the first tick hides the text, the second shows it, and so on.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (Audio34627.this.timeCurrentView != null) {
        if (Audio34627.this.blinkVisible) {
          Audio34627.this.timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          Audio34627.this.timeCurrentView.setVisibility(View.INVISIBLE);
        }
        Audio34627.this.blinkVisible = !Audio34627.this.blinkVisible;
      }
    }
  });
  /**
   * Copies the service position into the seek bar and time text. A position of -1 is shown as
   * "0:00". The updater reposts itself every 1000 ms only while the service is playing, so the
   * loop ends on pause or stop and nothing here restarts it. A null seekBar, which onStop sets,
   * also ends it.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (Audio34627.this.audioService != null) {
        if (Audio34627.this.seekBar != null) {
          int position = Audio34627.this.audioService.getCurrentPosition();
          if (position != -1) {
            Audio34627.this.seekBar.setProgress(position);
            Audio34627.this.setCurrentTimeText(TimeFormatter.format(position));
          } else {
            Audio34627.this.seekBar.setProgress(position);
            Audio34627.this.setCurrentTimeText("0:00");
          }
          if (Audio34627.this.audioService.isPlaying()) {
            Audio34627.this.seekBar.postDelayed(Audio34627.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds "title (artist, album, year)" and skips empty parts. For example, title "Song" with an
   * empty artist, album "A" and year "1999" gives "Song (A, 1999)". Remote items get a space and
   * their URI appended. Without a title the URI alone is used. The result is wrapped in the
   * listening_to string.
   */
  private String getShareText(AudioItem audioItem) {
    String shareText = "";
    if (audioItem != null) {
      String text = audioItem.title;
      if (text != null && text.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasYear = false;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        if (year != null && year.length() > 0) {
          hasYear = true;
        }
        // Only opens the parentheses when at least one of the three parts is present, so a title
        // alone stays bare.
        if (hasArtist || hasAlbum || hasYear) {
          text = text + " (";
          if (hasArtist) {
            text = text + artist;
            if (hasAlbum) {
              text = text + ", " + album;
            }
            if (hasYear) {
              text = text + ", " + year;
            }
          } else if (hasAlbum) {
            text = text + album;
            if (hasYear) {
              text = text + ", " + year;
            }
          } else if (hasYear) {
            text = text + year;
          }
          text = text + ")";
        }
        // Local assets have no shareable link, so only remote items contribute their URI.
        if (audioItem.isRemote()) {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + audioItem.uri;
        }
        shareText = text;
      } else {
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          shareText = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, shareText);
  }

  /**
   * Records the request as pending, then makes sure storage write permission is granted. If a
   * rationale is due, a confirm dialog asks first. Otherwise permission is requested directly,
   * using the request number as the code. Either way the outcome arrives in
   * onRequestPermissionsResult. With permission already granted, it maps 1, 2 and 3 to
   * RingtoneManager types right away.
   */
  private void requestSetAsSound(int request, int index) {
    this.pendingPermissionRequest = request;
    this.pendingItemIndex = index;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int i) {
            // The positive button asks; negative or any other choice drops the pending request.
            switch (i) {
              case DialogInterface.BUTTON_POSITIVE:
                // Uses the pending request as the code, so onRequestPermissionsResult maps it back
                // to the sound type.
                ActivityCompat.requestPermissions(Audio34627.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio34627.this.pendingPermissionRequest);
                return;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                Audio34627.this.pendingPermissionRequest = -1;
                Audio34627.this.pendingItemIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            Audio34627.this.pendingPermissionRequest = -1;
            Audio34627.this.pendingItemIndex = -1;
          }
        });
        return;
      }
      // The pending fields stay set on this path, because onRequestPermissionsResult reads
      // pendingItemIndex.
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
      return;
    }
    int type;
    switch (request) {
      case 1:
        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        type = RingtoneManager.TYPE_NOTIFICATION;
        setAsSound(index, type);
        break;
      case 3:
        type = RingtoneManager.TYPE_ALARM;
        setAsSound(index, type);
        break;
      default:
        break;
    }
    // Cleared only on the granted path here. An unknown request number falls through and is
    // dropped.
    this.pendingPermissionRequest = -1;
    this.pendingItemIndex = -1;
  }

  /**
   * Asks the playlist manager to load Audio34627_playlist.json if it is no older than
   * maxAgeMillis. The reply comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.action.LOAD", null, this, Audio34627_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.FILENAME", "Audio34627_playlist.json");
    intent.putExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * ShoutcastInfo.empty() is compared by reference and handled like null: the dialog then shows
   * just the item's title. Otherwise the stream's song title goes under the item title after a
   * blank line, and the status, listener, peak, max and bitrate lines fill the stream section.
   * Artist, album and year are always blanked for streams.
   */
  private void fillShoutcastInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
    String str;
    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
      String property = System.getProperty("line.separator");
      this.trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? audioItem.title + property + property + shoutcastInfo.getSongTitle() : audioItem.title;
      str = getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property
          + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + property
          + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + property
          + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + property
          + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
    } else {
      this.trackInfoTitle = audioItem.title;
      str = "";
    }
    this.trackInfoShoutcast = str;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = audioItem.description;
  }

  /**
   * May run on a fetch thread, so the dialog work is posted to the handler. The task and item
   * fields are cleared first. The progress dialog (3) is removed before the info dialog (2) is
   * shown, at scroll position 0.
   */
  private void showShoutcastInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
    this.metadataTask = null;
    this.trackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          Audio34627.this.removeDialog(3);
          Audio34627.this.fillShoutcastInfo(audioItem, shoutcastInfo);
          Audio34627.this.trackInfoScrollY = 0;
          Audio34627.this.showingTrackInfo = true;
          Audio34627.this.showDialog(2);
          Audio34627.this.shouldFetchMetadata(audioItem.uri);
        }
      });
    }
  }

  /**
   * Applies the mode to the service and the local playlist, then stores its name under
   * REPEAT_MODE, which getRepeatMode reads back. The one Toast is reused, so repeated taps replace
   * the shown text rather than queueing new toasts.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev230101.app308857.SoundBoardActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor edit = sharedPreferences.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously, so a getRepeatMode call that follows straight away sees the
        // new value.
        edit.commit();
      }
    }
    // A null or empty message sets the mode silently.
    if (!(message == null || message.length() <= 0)) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * The same listener handles both buttons, and it tells them apart by the button argument.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener);
    builder.setNegativeButton(android.R.string.cancel, onClickListener);
    builder.setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * Returns false when the cache service is unbound or the filename is null or empty. Otherwise it
   * checks for a file at the path the service maps the name to.
   */
  private boolean cachedFileExists(String filename) {
    return this.audioCacheService != null && filename != null && filename.length() > 0 && new File(this.audioCacheService.getFilePath(filename)).exists();
  }

  // The last URL whose status page could not be read is not queried again.
  private boolean shouldFetchMetadata(String uri) {
    return uri != null && !uri.equals(this.lastBad7Html);
  }

  /**
   * Stores the pending request and offers to open the system write-settings screen for this
   * package. The return comes to onActivityResult with code 50, which retries the pending request.
   */
  private void requestWriteSettings(int request, int index) {
    this.pendingPermissionRequest = request;
    this.pendingItemIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev230101.app308857"));
            Audio34627.this.startActivityForResult(intent, 50);
            return;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            Audio34627.this.pendingPermissionRequest = -1;
            Audio34627.this.pendingItemIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialogInterface) {
        Audio34627.this.pendingPermissionRequest = -1;
        Audio34627.this.pendingItemIndex = -1;
      }
    });
  }

  /**
   * Hands a freshly loaded or expanded playlist to the service. If the service's playlist differs
   * field by field from the screen's old one, the new playlist is accepted only when it isSame as
   * the service's. Its current index then follows the track the service is playing. The queue
   * position is copied whenever the service held a playlist.
   */
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    if (this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkConsistency();
        Playlist current = this.playlist;
        boolean same;
        // Reference equality short-circuits. Otherwise every identifying and mode field, plus the
        // items, must match.
        if (current != servicePlaylist) {
          same = current != null
              && EqualsHelper.equal(servicePlaylist.name, current.name) && EqualsHelper.equal(servicePlaylist.id, current.id)
              && EqualsHelper.equal(servicePlaylist.source, current.source) && EqualsHelper.equal(servicePlaylist.assetFolder, current.assetFolder)
              && EqualsHelper.equal(servicePlaylist.shuffleMode, current.shuffleMode) && EqualsHelper.equal(servicePlaylist.ordering, current.ordering)
              && EqualsHelper.equal(servicePlaylist.repeatMode, current.repeatMode) && EqualsHelper.equal(servicePlaylist.expansionMode, current.expansionMode)
              && EqualsHelper.equal(servicePlaylist.items, current.items) && EqualsHelper.equal(servicePlaylist.ownerClassName, current.ownerClassName);
        } else {
          same = true;
        }
        if (!same) {
          // The service is playing an unrelated playlist, so it is left as it is and the new
          // playlist is not handed over.
          if (!servicePlaylist.isSame(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // Keeps the service's index only if it still points at the item being played. Otherwise
          // it searches the new playlist for that item.
          if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            // Reset before the search, so a stale index from the service's playlist is never
            // applied when nothing matches.
            index = -1;
            if (currentItem != null) {
              // Look for the playing track first by identity, then by its URI.
              if (newPlaylist.items != null) {
                int size = newPlaylist.items.size();
                for (int n = 0; n < size; n++) {
                  if (currentItem.equals(newPlaylist.items.get(n))) {
                    index = n;
                    break;
                  }
                }
              }
              if (index == -1) {
                String uri = currentItem.uri;
                if (newPlaylist.items != null && uri != null) {
                  int size = newPlaylist.items.size();
                  for (int n = 0; n < size; n++) {
                    if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                      index = n;
                      break;
                    }
                  }
                }
              }
            }
          }
          // A failed search leaves -1, which isValidIndex rejects, so the new playlist keeps its
          // own current index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.queuePosition = this.audioService.getQueuePosition();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 1;
    }
  }

  /**
   * Keeps the text so onSaveInstanceState can restore it. The title view is looked up lazily and
   * cached until onStop or playTrack drops it.
   */
  private void setStatusText(String text) {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }

  /**
   * Sets the playlist's current index, then reads the item through the adapter's playlist. Nothing
   * starts unless both that item and the service exist. The service gets the playlist and a play
   * intent carrying the index. Without a bound service the same intent is also used to bind.
   */
  private void playTrack(int index) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
    if (item != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 1;
      this.audioService.setAutoResume(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev230101.app308857.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached view forces setStatusText to look it up again next time.
      this.trackTitleView = null;
      if (!this.audioServiceBound) {
        this.audioServiceBinding = true;
        // Marks the bind as in progress so onStart does not bind a second time before the callback
        // runs.
        bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Checks in turn that external storage is mounted, that a playlist exists, that the index is
   * valid, that the item is not a live stream, and that a ringtone is only set on a device with
   * telephony. Each failed check shows a toast. When all pass, the item, the asset folder and the
   * sound type go to SetRingtoneService.
   */
  private void setAsSound(int index, int type) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        AudioItem item;
        if (this.playlist.isValidIndex(index)) {
          item = this.playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev230101.app308857.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev230101.app308857.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
          intent.putExtra("com.mivorio.dev230101.app308857.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
  }

  /**
   * Maps the three RingtoneManager types to display names. Any other value throws
   * IllegalArgumentException, but the calls shown here only pass those three.
   */
  private String getSoundTypeName(int type) {
    int resId;
    if (type != RingtoneManager.TYPE_ALARM) {
      switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
          resId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + type);
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * Produces "soundboard_event".
   */
  private static String getEventName() {
    return "Soundboard".toLowerCase() + "_event";
  }

  /**
   * Publishes a playlist skeleton (id, manual ordering, current modes, owner class) through the
   * manager's static current-playlist slot. It then asks the manager to expand it from the four
   * track resource arrays and save the result. The PLAYLIST_EXPANDED handler reads the finished
   * playlist back from the same slot. The refresh spinner runs until that broadcast or an
   * ERROR_EXPANDING arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio34627_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.id = "Audio34627/playlist_308857_230101_34627";
    builder.ordering = Playlist.Ordering.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio34627_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.FILES_RES_ID", R.array.Audio34627_track_files);
    intent.putExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio34627_track_titles);
    intent.putExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio34627_track_descriptions);
    intent.putExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio34627_track_types);
    intent.putExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.FILENAME", "Audio34627_playlist.json");
    intent.putExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  /**
   * Creates the adapter on first use and later only swaps its playlist. It restores the scroll
   * position saved as "listIndex", then plays any pending auto-play track. Does nothing when there
   * is no RecyclerView.
   */
  private void bindPlaylist() {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null) {
      // This activity serves as the context, the click listener and the context-menu listener.
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int position = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(position);
      }
    }
    if (this.playlist != null && this.audioService != null) {
      if (this.autoPlayTrack >= 0) {
        boolean same = this.playlist.isSame(this.audioService.getPlaylist());
        // Because && binds tighter than ||, this reads as "stopped, or paused on a different
        // playlist". A service already playing, or paused on this same playlist, is not
        // interrupted.
        if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      } else {
        if (!this.autoPlayFirstTrack) {
          // With no pending auto-play at all, it leaves without clearing anything.
          return;
        }
        boolean same = this.playlist.isSame(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
          playTrack(0);
        }
      }
      this.autoPlayFirstTrack = false;
    }
  }

  /**
   * Reads the stored mode name, defaulting to OFF. valueOf throws on an unknown name rather than
   * returning null, so the fallbacks below only apply when the preferences object is null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev230101.app308857.SoundBoardActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (this.playlist != null) {
        repeatMode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Yields Playlist.ShuffleMode.SEQUENTIAL. onCreate, expandPlaylist and the playlist receiver
   * copy this value into the playlists they build or adopt.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null) {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Saves the first fully visible row. When no row is fully visible (-1), 0 is stored instead.
   * bindPlaylist scrolls back to this row.
   */
  private void saveScrollPosition() {
    if (this.layoutManager != null) {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor edit = preferences.edit();
        if (edit != null) {
          edit.putInt("listIndex", position);
          edit.commit();
        }
      }
    }
  }

  private void setCurrentTimeText(String text) {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = findViewById(R.id.time_current);
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(text);
    }
  }

  /**
   * True only when the service is bound and playing an equivalent of this screen's playlist. The
   * audio receiver ignores broadcasts otherwise, and prev and next step the list locally instead
   * of through the service.
   */
  private boolean isServicePlaylist() {
    return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // Before API 23 there is no separate write-settings grant, so the check passes.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE hides the
    // ringtone option and blocks setting a ringtone.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * If the refresh menu item already exists, an indeterminate progress view replaces it now.
   * Otherwise the flag defers this to onCreateOptionsMenu.
   */
  private void startRefreshProgress() {
    boolean startWhenReady;
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      startWhenReady = false;
    } else {
      startWhenReady = true;
    }
    this.startProgressWhenActionReady = startWhenReady;
  }

  private void stopRefreshProgress() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
    }
    this.startProgressWhenActionReady = false;
  }

  /**
   * Puts the current playlist in the manager's static slot and asks the manager to write it to the
   * same JSON file that loadPlaylist reads.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.action.SAVE", null, this, Audio34627_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.FILENAME", "Audio34627_playlist.json");
    Audio34627_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  @Override
  public final void onTrackClicked(int index) {
    // Negative indices are ignored, so only real rows start playback.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
    if (this.playlist != null && this.playlist.isValidIndex(index)) {
      AudioItem item = this.playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.ringtoneEnabled && hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio34627_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Soundboard";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // The "material" tag is what parentHelper checks to decide whether the parent screen can be
    // reached.
    return parentHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Code 50 is the return from the write-settings screen opened by requestWriteSettings. If the
    // grant is now present, the pending request resumes through the storage permission check.
    // Otherwise it is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // Both pending fields are set together by requestWriteSettings, so a missing one means
        // there is nothing to resume.
        if (this.pendingPermissionRequest != -1 && this.pendingItemIndex != -1) {
          requestSetAsSound(this.pendingPermissionRequest, this.pendingItemIndex);
        }
      } else {
        this.pendingPermissionRequest = -1;
        this.pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands the playlist to the service and starts at the playlist's current index, or at 0
   * without a playlist. Pause and stop forward service actions. Prev and next go through the
   * service when it is playing this playlist, and otherwise move the local index and redraw the
   * list. The repeat indicator cycles through the modes.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (this.audioService != null) {
          // Sends the playlist each time, so the service plays this screen's list even if another
          // list was loaded into it.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 1;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.mivorio.dev230101.app308857.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev230101.app308857.extra.PLAYER_TYPE", 1);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        if (isServicePlaylist()) {
          startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isServicePlaylist()) {
          startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) {
          this.playlist.next(Playlist.ChangeReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          getString(R.string.audio_shuffle_is_on);
        } else {
          getString(R.string.audio_shuffle_is_off);
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF. Each step
        // shows a toast through setRepeatMode.
        switch (getRepeatMode()) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            return;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            return;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            return;
          default:
            return;
        }
      }
    }
  }

  /**
   * The item id is the track index. Group 6 opens track info. Groups 1 to 3 set sounds, 4 shares,
   * 11 downloads and then plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16 pauses,
   * 17 stops, 18 resets progress and 19 deletes the cached file. Other groups go to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int itemId = menuItem.getItemId();
    if (itemId != -1) {
      int groupId = menuItem.getGroupId();
      if (groupId != 6) {
        switch (groupId) {
          case 1:
            if (this.ringtoneEnabled) {
              // On API 23 and later, the system write-settings grant is checked first. The storage
              // permission is checked only after that, inside requestSetAsSound.
              if (canWriteSettings()) {
                requestSetAsSound(1, itemId);
                return true;
              }
              requestWriteSettings(1, itemId);
              return true;
            }
            break;
          case 2:
            if (this.notificationEnabled) {
              if (canWriteSettings()) {
                requestSetAsSound(2, itemId);
                return true;
              }
              requestWriteSettings(2, itemId);
              return true;
            }
            break;
          case 3:
            if (this.alarmEnabled) {
              if (canWriteSettings()) {
                requestSetAsSound(3, itemId);
                return true;
              }
              requestWriteSettings(3, itemId);
              return true;
            }
            break;
          case 4:
            if (this.shareEnabled) {
              Intent intent = null;
              if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                  String text = getShareText(item);
                  // Falls back to this screen's title from ActivityNames when the built text is
                  // empty.
                  if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityNames.getTitle(this, this.activityIndex));
                  }
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", text);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (intent != null) {
                startActivity(intent);
                return true;
              }
            }
            break;
          case 11:
            if (this.playlist != null) {
              AudioItem item = this.playlist.getItem(itemId);
              if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // A fresh request code keeps this PendingIntent from matching an earlier one. With
                // flags 0 a match would hand back the earlier intent with its old extras, for
                // example another track's index.
                int requestCode = IdGenerator.nextId();
                Playlist currentPlaylist = this.playlist;
                String title = item.title;
                // This play intent names the track, playlist id and manager prefix. It goes to the
                // cache service wrapped in a PendingIntent, along with the download request.
                Intent playIntent = new Intent("com.mivorio.dev230101.app308857.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev230101.app308857.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.mivorio.dev230101.app308857.extra.PLAYER_TYPE", 1);
                if (currentPlaylist != null) {
                  playIntent.putExtra("com.mivorio.dev230101.app308857.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev230101.app308857.extra.PLAYLIST_MANAGER_PREFIX", Audio34627_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.mivorio.dev230101.app308857.extra.TITLE", title);
                }
                Intent loadIntent = Audio34627_PlaylistManager.createLoadIntent(this, "Audio34627_playlist.json");
                // Embeds a second PendingIntent, with its own fresh request code, that reloads the
                // playlist file through the manager.
                playIntent.putExtra("com.mivorio.dev230101.app308857.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (service == null) {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
                }
                // A bound cache service is called directly. Otherwise a DOWNLOAD intent carries
                // the same URI, autoplay flag and PendingIntent.
                if (this.audioCacheService != null) {
                  this.audioCacheService.enqueueDownload(item.uri, false, true, service);
                } else {
                  Intent downloadIntent = new Intent("com.mivorio.dev230101.app308857.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev230101.app308857.extra.FROM_URI", item.uri);
                  downloadIntent.putExtra("com.mivorio.dev230101.app308857.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.mivorio.dev230101.app308857.extra.AUTOPLAY_INTENT", service);
                  startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
              }
            }
            break;
          case 12:
            if (this.playlist != null) {
              AudioItem item = this.playlist.getItem(itemId);
              if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                if (this.audioCacheService != null) {
                  this.audioCacheService.downloadFile(item.uri);
                  return true;
                }
                Intent downloadIntent = new Intent("com.mivorio.dev230101.app308857.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev230101.app308857.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.mivorio.dev230101.app308857.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
              }
            }
            break;
          case 13:
            if (this.playlist != null && this.audioCacheService != null) {
              AudioItem item = this.playlist.getItem(itemId);
              if (item != null) {
                AudioCacheService cacheService = this.audioCacheService;
                String uri = item.uri;
                // Only QUEUED or DOWNLOADING entries are cancelled. Any other status falls through
                // to the shared return true.
                if (cacheService.currentMap != null && uri != null && uri.length() > 0) {
                  CacheItem.Status status = cacheService.currentMap.getStatus(uri);
                  if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.mivorio.dev230101.app308857.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.mivorio.dev230101.app308857.extra.FROM_URI", uri);
                    cancelIntent.putExtra("com.mivorio.dev230101.app308857.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.mivorio.dev230101.app308857.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                    cacheService.startService(cancelIntent);
                    return true;
                  }
                }
              }
            }
            break;
          case 14:
          case 15:
            playTrack(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          case 16:
            // Acts only when the service plays this playlist and the chosen row is its current
            // track, so pausing another row does nothing.
            if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
              this.audioService.playerType = 1;
              this.audioService.setAutoResume(false);
              startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
              return true;
            }
            break;
          case 17:
            if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
              this.audioService.playerType = 1;
              this.audioService.setAutoResume(false);
              startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
              return true;
            }
            break;
          case 18:
            // The playing track is stopped before its stored progress is reset to 0. Other tracks
            // only have their progress reset, which needs the cache service. The list is then
            // redrawn.
            if (this.audioService != null && this.playlist != null) {
              boolean changed = false;
              if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                this.audioService.playerType = 1;
                this.audioService.setAutoResume(false);
                this.audioService.stop();
                if (this.audioCacheService != null) {
                  this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                }
                changed = true;
              } else if (this.audioCacheService != null) {
                this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                changed = true;
              }
              if (changed) {
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break;
          case 19:
            if (this.playlist != null) {
              AudioItem item = this.playlist.getItem(itemId);
              if (item != null) {
                if (this.audioCacheService != null) {
                  this.audioCacheService.deleteCachedFile(item.uri);
                  return true;
                }
                Intent deleteIntent = new Intent("com.mivorio.dev230101.app308857.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev230101.app308857.extra.FROM_URI", item.uri);
                startService(deleteIntent);
                return true;
              }
            }
            break;
          default:
            return super.onContextItemSelected(menuItem);
        }
      } else if (this.playlist != null) {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null) {
          item.type.isLiveStream();
          this.trackInfoItem = item;
          showDialog(3);
        }
      }
      // Reached after any handled group and after every break above, so unhandled cases in groups
      // 1 to 19 still report the event as consumed.
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }

  /**
   * Sets up the list and resolves activityIndex, then restores saved state and reads the auto-play
   * extra. After that the playlist comes from one of three places: a load request for expandable
   * playlists, resource arrays built directly for fixed ones, or a manager that is already busy,
   * whose broadcast will deliver it. Finally it records the display rotation for onPause.
   */
  @Override
  public void onCreate(Bundle bundle) {
    boolean gettingTrackInfo;
    super.onCreate(bundle);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio34627_activity_title);
    this.recyclerView = findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.activityIndex == -1) {
      String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
      String name = getClass().getName();
      String prefix = getPackageName() + ".";
      int index = -1;
      for (int n = 0; n < classNames.length; n++) {
        // Entries in the array are class names relative to the package. For example, "Audio34627"
        // matches "<package>.Audio34627".
        if (name.equals(prefix + classNames[n])) {
          index = n;
          break;
        }
      }
      this.activityIndex = index;
    }
    if (bundle != null) {
      // gettingTrackInfo becomes true when the info dialog was showing or a fetch was still
      // running. In either case the saved playlist is loaded with no age allowance.
      gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = gettingTrackInfo;
      this.lastBad7Html = bundle.getString("LastBad7Html");
      this.trackInfoItem = bundle.getParcelable("GettingTrackInfo");
      if (this.trackInfoItem != null) {
        gettingTrackInfo = true;
      }
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null) {
        setStatusText(this.statusText);
      }
      this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else {
      gettingTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Only an explicit AutoPlayTrack extra can start playback from this screen's launch.
    this.autoPlayFirstTrack = false;
    // When the manager is already loading or expanding, no new request is made and its broadcast
    // supplies the playlist.
    if (!Audio34627_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // A saved playlist up to one day old is reused unless track info is being restored.
        loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio34627/playlist_308857_230101_34627";
        // A fixed playlist is built in place from the four parallel resource arrays, and the list
        // is bound at once without waiting for a broadcast.
        builder.expansionMode = Playlist.Builder.ExpansionMode.DEFAULT;
        Resources resources = getResources();
        builder.setTracks(resources.getStringArray(R.array.Audio34627_track_files), resources.getStringArray(R.array.Audio34627_track_titles), resources.getStringArray(R.array.Audio34627_track_descriptions), resources.getStringArray(R.array.Audio34627_track_types));
        builder.ordering = Playlist.Ordering.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        this.playlist = builder.build();
        bindPlaylist();
      }
    } else {
      // On recreation the restored flags stand. On a fresh start they are derived from the
      // playlist.
      if (bundle == null) {
        this.playlistExpandable = Playlist.isExpandable(this);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Audio34627_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }
    // Makes the volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      this.displayRotation = defaultDisplay.getRotation();
    }
  }

  /**
   * Dialog 2 is the track info dialog. Its view is kept in trackInfoView for onPrepareDialog and
   * onSaveInstanceState, and OK or cancel clears showingTrackInfo. Dialog 3 is the fetch progress
   * dialog. Cancelling it aborts the task and removes the dialog, so the next request builds a new
   * one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int i) {
            Audio34627.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            Audio34627.this.showingTrackInfo = false;
          }
        }).create();
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            if (Audio34627.this.metadataTask != null) {
              Audio34627.this.metadataTask.cancel(true);
              Audio34627.this.metadataTask = null;
              Audio34627.this.trackInfoItem = null;
              Audio34627.this.removeDialog(3);
            }
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * The share action is kept as an always-visible button only when shareActionEnabled is set. The
   * refresh item is kept only when needRefreshAction is set, and a deferred spinner is applied now
   * that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
    if (this.shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenActionReady) {
        startRefreshProgress();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // Playback stops on a real destroy. When the destroy is part of a configuration change
    // (retainingInstance), the audio keeps playing.
    if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
      startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
    }
    if (this.metadataTask != null) {
      this.metadataTask.cancel(true);
      this.metadataTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Refresh saves the scroll position and re-expands the playlist. The repeat items set the mode
   * silently, and only when a playlist exists. Share prefers the service's now-playing text while
   * the service is active, then the local current item, then the screen title. Anything left
   * unhandled goes to super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled;
    switch (menuItem.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        saveScrollPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.stop:
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      case R.id.share: {
        String shareText = "";
        if (this.audioService != null && this.audioService.isActive()) {
          String nowPlaying = this.audioService.getNowPlayingText();
          // The "no track" placeholder is not treated as real now-playing text.
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText = shareText + currentItem.uri;
          }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          shareText = getShareText(this.playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, ActivityNames.getTitle(this, this.activityIndex));
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      default:
        handled = false;
        break;
    }
    if (!handled && !super.onOptionsItemSelected(menuItem)) {
      return false;
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (this.audioService != null && this.audioService.isPlaying()) {
      Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
      if (defaultDisplay != null) {
        int rotation = defaultDisplay.getRotation();
        // An unchanged rotation means the user is leaving, so playback stops. For example, a
        // screen created at ROTATION_0 and paused during a turn to ROTATION_90 keeps playing.
        if (this.displayRotation == rotation) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      }
    }
    saveScrollPosition();
    // Cleared here, so the flag set during a configuration change lasts only until the next pause.
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Fills the info dialog. Each of the artist, album, year, stream and description sections
    // hides its heading, divider and text when its value is null or empty.
    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty title shows the track_has_no_title text instead of a blank line.
          titleText.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll runs after the view has been laid out with the new text,
              // restoring the saved offset.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Audio34627.this.trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    } else if (id == 3) {
      // Starts the fetch for trackInfoItem. Live streams get a stream metadata fetch, or go
      // straight to empty info when their URI is the last one that failed. Assets are read from a
      // file descriptor, and everything else by URL. Each callback ends by swapping dialog 3 for
      // dialog 2 on the handler.
      final AudioItem audioItem = this.trackInfoItem;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          if (shouldFetchMetadata(audioItem.uri)) {
            this.trackInfoItem = audioItem;
            MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.MetadataFetchListener() {
              @Override
              public final void onPlaylistFetched(AudioItem fetchedItem, ShoutcastInfo shoutcastInfo) {
                // A success clears the remembered failure, so a later request for that stream
                // fetches again.
                Audio34627.this.lastBad7Html = null;
                Audio34627.this.showShoutcastInfo(fetchedItem, shoutcastInfo);
              }

              @Override
              public final void onPlaylistNotFound() {
                if (Audio34627.this.handler != null) {
                  Audio34627.this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      Audio34627.this.trackInfoItem = null;
                      Audio34627.this.metadataTask = null;
                      Audio34627.this.removeDialog(3);
                      String message = Audio34627.this.getString(R.string.metadata_status_timeout);
                      Audio34627.this.trackInfoAlbum = "";
                      Audio34627.this.trackInfoArtist = "";
                      Audio34627.this.trackInfoYear = "";
                      Audio34627.this.trackInfoTitle = message;
                      Audio34627.this.trackInfoDescription = audioItem.description;
                      Audio34627.this.trackInfoScrollY = 0;
                      Audio34627.this.showingTrackInfo = true;
                      Audio34627.this.showDialog(2);
                    }
                  });
                }
              }

              @Override
              public final void onMetadataFetchFailed(AudioItem fetchedItem, ShoutcastInfo shoutcastInfo) {
                // Remembering the failing URI makes the next info request for this stream skip the
                // network and show empty info.
                Audio34627.this.lastBad7Html = fetchedItem.uri;
                Audio34627.this.showShoutcastInfo(fetchedItem, shoutcastInfo);
              }
            });
            this.metadataTask = fetchTask;
            fetchTask.execute(new String[]{audioItem.uri});
            return;
          }
          showShoutcastInfo(audioItem, ShoutcastInfo.empty());
          return;
        }
        this.trackInfoItem = audioItem;
        AssetFetchTask.AssetFetchListener listener = new AssetFetchTask.AssetFetchListener() {
          @Override
          public final void onMetadataFetched(final AudioItem fetchedItem, final Metadata metadata) {
            // Cleared before posting, so a save that happens in between no longer records a fetch
            // in flight.
            Audio34627.this.trackInfoItem = null;
            Audio34627.this.metadataTask = null;
            if (Audio34627.this.handler != null) {
              Audio34627.this.handler.post(new Runnable() {
                @Override
                public final void run() {
                  Audio34627.this.removeDialog(3);
                  Audio34627.this.trackInfoTitle = fetchedItem.title;
                  Audio34627.this.trackInfoArtist = metadata != null ? metadata.artistName : "";
                  Audio34627.this.trackInfoAlbum = metadata != null ? metadata.albumName : "";
                  Audio34627.this.trackInfoYear = metadata != null ? metadata.trackYear : "";
                  Audio34627.this.trackInfoShoutcast = "";
                  Audio34627.this.trackInfoDescription = fetchedItem.description;
                  Audio34627.this.trackInfoScrollY = 0;
                  Audio34627.this.showingTrackInfo = true;
                  Audio34627.this.showDialog(2);
                }
              });
            }
          }

          @Override
          public final void onMetadataFetchFailed(final AudioItem failedItem) {
            Audio34627.this.trackInfoItem = null;
            Audio34627.this.metadataTask = null;
            if (Audio34627.this.handler != null) {
              Audio34627.this.handler.post(new Runnable() {
                @Override
                public final void run() {
                  Audio34627.this.removeDialog(3);
                  String message = Audio34627.this.getString(R.string.metadata_status_error);
                  Audio34627.this.trackInfoAlbum = "";
                  Audio34627.this.trackInfoArtist = "";
                  Audio34627.this.trackInfoYear = "";
                  Audio34627.this.trackInfoTitle = message;
                  Audio34627.this.trackInfoDescription = failedItem.description;
                  Audio34627.this.trackInfoScrollY = 0;
                  Audio34627.this.showingTrackInfo = true;
                  Audio34627.this.showDialog(2);
                }
              });
            }
          }
        };
        if (audioItem.isAsset()) {
          AssetFetchTask assetFetchTask = new AssetFetchTask(listener);
          this.metadataTask = assetFetchTask;
          try {
            String fileName = audioItem.uri;
            String folder = this.playlist.assetFolder;
            // The path is relative to the assets. For example, folder "sounds" and URI "a.mp3"
            // give "sounds/a.mp3", and a null or empty folder leaves "a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
            assetFetchTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            this.metadataTask = null;
            this.trackInfoItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable() {
                @Override
                public final void run() {
                  Audio34627.this.removeDialog(3);
                  String message = Audio34627.this.getString(R.string.metadata_status_error);
                  Audio34627.this.trackInfoAlbum = "";
                  Audio34627.this.trackInfoArtist = "";
                  Audio34627.this.trackInfoYear = "";
                  Audio34627.this.trackInfoTitle = message;
                  Audio34627.this.trackInfoDescription = audioItem.description;
                  Audio34627.this.trackInfoScrollY = 0;
                  Audio34627.this.showingTrackInfo = true;
                  Audio34627.this.showDialog(2);
                }
              });
            }
            return;
          }
        }
        UrlMetadataTask urlMetadataTask = new UrlMetadataTask(listener);
        this.metadataTask = urlMetadataTask;
        urlMetadataTask.execute(new String[]{audioItem.uri});
        return;
      }
      // With no item to fetch, only the progress dialog is dismissed.
      if (this.handler != null) {
        this.handler.post(new Runnable() {
          @Override
          public final void run() {
            Audio34627.this.removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        // Checks the submenu entry for the stored repeat mode. OFF and any other mode check
        // repeat_mode_off.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 come from requestSetAsSound. A grant sets the pending item as the matching sound,
   * and a denial does nothing. The pending fields are cleared whatever the result.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    int index;
    int type;
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          index = this.pendingItemIndex;
          type = RingtoneManager.TYPE_RINGTONE;
          setAsSound(index, type);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          index = this.pendingItemIndex;
          type = RingtoneManager.TYPE_NOTIFICATION;
          setAsSound(index, type);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          index = this.pendingItemIndex;
          type = RingtoneManager.TYPE_ALARM;
          setAsSound(index, type);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingPermissionRequest = -1;
    this.pendingItemIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // For expandable playlists, the manager's last status decides the next step. EXPANDED
    // re-expands from resources, SAVED reloads the file if it is at most a day old, and any other
    // status does nothing.
    if (this.playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio34627_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Runs during a configuration change before the old instance is destroyed, so onDestroy sees
    // the flag and keeps playback going.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // Saved only while a fetch is running. A finished fetch has already cleared the field.
    if (this.trackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    bundle.putString("LastBad7Html", this.lastBad7Html);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live view, so a recreated dialog reopens at the same
    // place in the description.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putString("StatusText", this.statusText);
  }

  /**
   * Reads the player type, binds SoundboardService unless a bind is already bound or pending, and
   * binds the cache service on every start. It also registers the audio, ringtone and
   * playlist-manager local receivers if they are not already registered. onStop reverses each of
   * these steps.
   */
  @Override
  protected void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if (!this.audioServiceBound && !this.audioServiceBinding) {
      this.audioServiceBinding = true;
      // Binds SoundboardService with a START action. The connection casts the service it gets back
      // to AudioService.
      Intent intent = new Intent("com.mivorio.dev230101.app308857.soundboard.action.START", null, this, SoundboardService.class);
      intent.putExtra("com.mivorio.dev230101.app308857.extra.PLAYER_TYPE", 1);
      bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
    }
    bindService(new Intent("com.mivorio.dev230101.app308857.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
    if (this.audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app308857.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev230101.app308857.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev230101.app308857.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev230101.app308857.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev230101.app308857.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
      }
    }
    if (this.setRingtoneReceiver == null) {
      IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev230101.app308857.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction("com.mivorio.dev230101.app308857.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
      }
    }
    if (this.playlistManagerReceiver == null) {
      IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerFilter.addAction("com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerFilter.addAction("com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerFilter.addAction("com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerFilter.addAction("com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.broadcast.ERROR");
      playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
      }
    }
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding. It then
   * cancels the sync task, unbinds both services, unregisters the receivers, drops the cached
   * views and stops the spinner.
   */
  @Override
  protected void onStop() {
    super.onStop();
    // Skipped while the manager is busy, so a second save does not run alongside a save or expand
    // already in progress.
    if (this.playlistExpandable && !Audio34627_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.audioServiceBound || this.audioServiceBinding) {
      unbindService(this.audioServiceConnection);
      this.audioServiceBound = false;
      this.audioServiceBinding = false;
    }
    // onStart binds every time, so the bind is given up even when it never completed
    unbindService(this.cacheServiceConnection);
    this.cacheServiceBound = false;
    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    this.trackTitleView = null;
    // A null seek bar ends the progress updater's loop and makes position broadcasts skip the bar.
    this.seekBar = null;
    stopRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int other) {
    // -1 is ignored, so the last usable swatch color is kept.
    if (color != -1) {
      this.toolbarSwatchColor = color;
    }
  }

  @Override
  protected void onUserLeaveHint() {
    // Leaving the screen, for example with Home, stops playback unless a configuration change is
    // under way.
    if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
      startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev230101.app308857.SetRingtoneService.RINGTONE_SET".equals(action)) {
        return;
      }
      if ("com.mivorio.dev230101.app308857.SetRingtoneService.ERROR".equals(action)) {
        return;
      }
    }
  }

  /**
   * Applies the manager's results. A loaded or expanded playlist replaces the screen's own, takes
   * the stored repeat and shuffle modes, is synced to the service and bound to the list.
   * PLAYLIST_NOT_LOADED falls back to expanding from resources. Expansion results and expansion
   * errors stop the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean serviceFollows = false;
      if ("com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Checked before the screen's playlist is replaced, so the comparison uses the old list. A
        // service with no playlist, or one matching the old list, is switched to the new one
        // below.
        if (Audio34627.this.audioService != null && (Audio34627.this.audioService.getPlaylist() == null || Audio34627.this.audioService.getPlaylist().isSame(Audio34627.this.playlist))) {
          serviceFollows = true;
        }
        Playlist.RepeatMode repeatMode = Audio34627.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio34627.this.getShuffleMode();
        Playlist loaded = Audio34627_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          Audio34627.this.playlist = loaded;
          Audio34627.this.playlist.repeatMode = repeatMode;
          Audio34627.this.playlist.shuffleMode = shuffleMode;
          Audio34627.this.syncWithServicePlaylist(Audio34627.this.playlist);
          Audio34627.this.bindPlaylist();
          // Writes the adopted playlist, with the modes just applied, back to the JSON file.
          Audio34627.this.savePlaylist();
          if (serviceFollows) {
            Audio34627.this.audioService.setPlaylist(Audio34627.this.playlist);
            Audio34627.this.audioService.playerType = 1;
          }
        }
      } else if ("com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Audio34627.this.expandPlaylist();
      } else if ("com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (Audio34627.this.audioService != null && (Audio34627.this.audioService.getPlaylist() == null || Audio34627.this.audioService.getPlaylist().isSame(Audio34627.this.playlist))) {
          serviceFollows = true;
        }
        Playlist.RepeatMode repeatMode = Audio34627.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio34627.this.getShuffleMode();
        Playlist expanded = Audio34627_PlaylistManager.getCurrentPlaylist();
        if (expanded != null) {
          Audio34627.this.playlist = expanded;
          Audio34627.this.playlist.repeatMode = repeatMode;
          Audio34627.this.playlist.shuffleMode = shuffleMode;
          Audio34627.this.syncWithServicePlaylist(Audio34627.this.playlist);
          Audio34627.this.bindPlaylist();
          if (serviceFollows) {
            Audio34627.this.audioService.setPlaylist(Audio34627.this.playlist);
            Audio34627.this.audioService.playerType = 1;
          }
        }
        Audio34627.this.stopRefreshProgress();
      } else if ("com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else {
        if ("com.mivorio.dev230101.app308857.Audio34627.PlaylistManager.broadcast.ERROR".equals(action)) {
          String status = intent.getStringExtra("com.mivorio.dev230101.app308857.PlaylistManager.extra.STATUS");
          if (status != null) {
            // valueOf throws on a status name the enum does not know.
            switch (PlaylistStatus.valueOf(status)) {
              case ERROR_LOADING:
              case ERROR_SAVING:
                return;
              case ERROR_EXPANDING:
                Audio34627.this.stopRefreshProgress();
                return;
              default:
                return;
            }
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Drops every broadcast unless the service is playing this screen's playlist. A state change
   * redraws the list, a position change moves the seek bar and time text, and an error message
   * replaces the title text.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!Audio34627.this.isServicePlaylist()) {
        return;
      }
      if ("com.mivorio.dev230101.app308857.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.mivorio.dev230101.app308857.extra.STATE");
        intent.getIntExtra("com.mivorio.dev230101.app308857.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = Audio34627.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev230101.app308857.broadcast.POSITION_CHANGED".equals(action)) {
        if (Audio34627.this.seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev230101.app308857.extra.SEEK_POSITION", 0);
          Audio34627.this.seekBar.setProgress(position);
          Audio34627.this.setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.mivorio.dev230101.app308857.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        return;
      }
      if ("com.mivorio.dev230101.app308857.broadcast.TRACK_CHANGED".equals(action)) {
        return;
      }
      if ("com.mivorio.dev230101.app308857.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Audio34627.this.setStatusText(errorMessage);
        }
      }
    }
  }

  /**
   * Runs off the main thread to reconcile each playlist item's cache entry with storage and
   * playback. Entries marked cached but without their file are unpinned, and DOWNLOADED ones are
   * pinned or reset to NONE. Queued downloads start once connected, stale play states become
   * STOPPED, and the playing track gets its live status. It returns whether anything changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio34627 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if (playlist != null && activity.audioCacheService != null) {
        String externalStorageState = Environment.getExternalStorageState();
        // Read-only storage counts as available, because only file existence is checked.
        boolean storageAvailable = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
        boolean connected = NetworkChecker.isConnected();
        AudioCacheService cacheService = activity.audioCacheService;
        if (activity.audioService != null) {
          boolean isServicePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (isServicePlaylist) {
            currentItem = activity.audioService.getCurrentItem();
          } else {
            // When the service plays another playlist, the empty item stands in, and isCurrent
            // only matters together with isServicePlaylist.
            currentItem = AudioItem.empty();
          }
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent;
              if (currentItem != null && item.uri != null && currentItem.uri != null) {
                // Both URIs are normalized and then compared ignoring case, so different spellings
                // of one address match.
                isCurrent = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
              } else {
                isCurrent = false;
              }
              if (cacheService.hasEntry(uri)) {
                CacheItem cacheItem = cacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  if (!(storageAvailable && activity.cachedFileExists(cacheItem.filename))) {
                    cacheService.setPinned(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  if (storageAvailable && activity.cachedFileExists(cacheItem.filename)) {
                    cacheService.setPinned(uri, true);
                  } else {
                    cacheService.setStatus(uri, CacheItem.Status.NONE);
                  }
                  changed = true;
                }
                CacheItem.Status status = cacheItem.status;
                // Queued downloads start only while connected. Live streams and non-downloadable
                // items are never fetched.
                if (connected && status == CacheItem.Status.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    cacheService.downloadFile(item.uri);
                  }
                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isServicePlaylist || !isCurrent)) {
                  cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              if (isServicePlaylist && isCurrent) {
                CacheItem.Status playStatus;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    playStatus = CacheItem.Status.STREAMING;
                  } else {
                    playStatus = CacheItem.Status.PLAYING;
                  }
                } else {
                  // A stopped service leaves the current track's status as it is and moves on to
                  // the next item.
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  playStatus = CacheItem.Status.PAUSED;
                }
                cacheService.setStatus(uri, playStatus);
                changed = true;
              }
            }
          }
        } else {
          // Without an audio service only the file checks run, and no play status is written.
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (cacheService.hasEntry(uri)) {
                CacheItem cacheItem = cacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  if (storageAvailable && activity.cachedFileExists(cacheItem.filename)) {
                    continue;
                  }
                  cacheService.setPinned(uri, false);
                } else {
                  if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.cachedFileExists(cacheItem.filename)) {
                    cacheService.setPinned(uri, true);
                  } else {
                    cacheService.setStatus(uri, CacheItem.Status.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // The cancel check keeps a task stopped in onStop from redrawing the list. The result is the
      // Boolean from doInBackground.
      if (!isCancelled() && changed && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
