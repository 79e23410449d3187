package com.mivorio.dev230101.app308857;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A local/in-process "bound" service that pulls together audio caching activities
 */
public class AudioCacheService extends Service implements AudioCacheApi {

  private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL = "audio_cache";

  private static final String SHARED_PREFS_FILENAME = "AudioCacheService";
  private static final String NOT_FOUND_PREFIX = "notfound_";

  /**
   * The currently active filename
   */
  String currentFilename = "";

  /**
   * A map of audio caches based on their filenames
   */
  private static Map<String, AudioCacheMap> audioCaches;

  /**
   * Access an AudioCacheMap directly by filename
   */
  public static AudioCacheMap getCache(String audioCacheFilename) {
    AudioCacheMap result = null;
    if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0)) {
      if (audioCaches != null) {
        result = audioCaches.get(audioCacheFilename);
      }
    }
    return result;
  }

  /**
   * Associates an AudioCacheMap with a particular filename; a null cache removes
   * the association
   */
  public static void registerCache(String audioCacheFilename, AudioCacheMap audioCache) {
    if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0)) {
      // The map is created lazily and is concurrent, because it is static and shared by every
      // service instance and by helpers such as AudioCacheSaver.
      if (audioCaches == null) {
        audioCaches = new ConcurrentHashMap<>();
      }
      if (audioCaches != null) {
        if (audioCache != null) {
          audioCaches.put(audioCacheFilename, audioCache);
        } else {
          audioCaches.remove(audioCacheFilename);
        }
      }
    }
  }

  /**
   * The "not-found" state is kept in shared preferences so it can be set in one
   * service instance and checked in another.
   *
   * @param context          a context for accessing the shared preferences
   * @param audioCacheFilename the cache file to check
   * @return if we previously got a not-found file from loading the given file
   */
  static boolean isNotFound(final Context context, final String audioCacheFilename) {
    boolean result = false;

    // The filename must be non-null, because unlike markNotFound this method does not check for
    // null.
    if (audioCacheFilename.length() > 0) {
      final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
      if (sharedPrefs != null) {
        // Keys are the prefix plus the filename, so each cache file has its own flag in the shared
        // preferences file.
        result = sharedPrefs.getBoolean(NOT_FOUND_PREFIX + audioCacheFilename, false);
      }
    }

    return result;
  }

  /**
   * Remembers in shared preferences that the given cache file was not found
   */
  private static void markNotFound(final Context context, final String audioCacheFilename) {
    if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0)) {
      final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
      if (sharedPrefs != null) {
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        if (editor != null) {
          editor.putBoolean(NOT_FOUND_PREFIX + audioCacheFilename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Our status update listener -- as our item map detects changes we broadcast
   * those changes to anyone who is listening
   */
  private AudioCacheApi.StatusListener itemListener = new AudioCacheApi.StatusListener() {
    @Override
    public void onStatusChanged(String key, CacheItem.Status status) {
      // Every item change moves lastChangeTime forward, and hasPendingChanges compares it with
      // lastSaveTime to decide whether a save is needed.
      lastChangeTime = System.currentTimeMillis();
      final Intent i = new Intent();
      i.setAction("com.mivorio.dev230101.app308857.AudioCache.broadcast.STATUS_CHANGE");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra("com.mivorio.dev230101.app308857.extra.STATUS", status.name());
      i.putExtra("com.mivorio.dev230101.app308857.extra.FILE", key);

      broadcastManager.sendBroadcast(i);

      if (statusListener != null) {
        statusListener.onStatusChanged(key, status);
      }
    }
  };

  /**
   * Starts AudioCacheSaver for the given cache unless that file is already being
   * saved
   */
  private void saveFile(String audioCacheFilename, AudioCacheMap audioCache) {
    if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0)) {
      if (audioCache != null) {
        // A second save of the same file while one runs is skipped rather than queued, so changes
        // made meanwhile wait for a later save.
        if (!audioCacheFilename.equals(savingFilename)) {
          Intent saveThis = new Intent(this, AudioCacheSaver.class);
          // The map is registered before the saver starts, because the saver is given only the
          // filename in the intent.
          registerCache(audioCacheFilename, audioCache);
          saveThis.putExtra("com.mivorio.dev230101.app308857.extra.FILENAME", audioCacheFilename);
          savingFilename = audioCacheFilename;

          ContextCompat.startForegroundService(this, saveThis);
        }
      }
    }
  }

  /**
   * Reports file deletions from the cache map
   */
  private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {

    @Override
    public void onFileDeleted(String key, String path, boolean deleted) {
      if (deleted) {
        broadcastDeleted(key, path);
      } else {
        broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
      }
    }

  };

  /**
   * Current contents of audio cache
   */
  AudioCacheMap currentMap = new AudioCacheMap(mapListener);

  /**
   * The filename we are currently saving
   */
  private String savingFilename;

  /**
   * The filename of the AudioCacheMap we are currently loading
   */
  private String loadingFilename;

  /**
   * The filename we want to load but haven't gotten to
   */
  private String queuedFilename = "";

  /**
   * Last time we made a change to our cache
   */
  private long lastChangeTime;

  /**
   * Last time a save of our cache completed
   */
  private long lastSaveTime;

  /**
   * Keys of the downloads this service is tracking
   */
  private Set<String> pendingDownloads;

  private int activeDownloads;

  /**
   * Some of the interactions use local broadcasts
   */
  LocalBroadcastManager broadcastManager;

  private NotificationManager notificationManager;

  private NotificationCompat.Builder notificationBuilder;

  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
          AUDIO_CACHE_NOTIFICATION_CHANNEL).setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Track a soon-to-be-active download
   *
   * @param itemKey the key of the download
   */
  private void addPending(String itemKey) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }

    pendingDownloads.add(itemKey);
  }

  /**
   * Returns whether the given file is currently considered a queued download
   */
  final boolean isQueued(String itemKey) {
    return (pendingDownloads != null) && (itemKey != null) && pendingDownloads.contains(itemKey);
  }

  final void broadcastFailure() {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev230101.app308857.AudioCache.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.mivorio.dev230101.app308857.extra.FILE", "");
    broadcastManager.sendBroadcast(i);
  }

  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev230101.app308857.AudioCache.broadcast.DOWNLOADED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.mivorio.dev230101.app308857.extra.FROM_URI", fromUri);
    i.putExtra("com.mivorio.dev230101.app308857.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(i);
  }

  final void broadcastDeleted(String fromUri, String toPath) {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev230101.app308857.AudioCache.broadcast.DELETED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.mivorio.dev230101.app308857.extra.FROM_URI", fromUri);
    i.putExtra("com.mivorio.dev230101.app308857.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(i);
  }

  final void broadcastErrorFor(String file, String errorMessage) {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev230101.app308857.AudioCache.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.mivorio.dev230101.app308857.extra.ERROR_MESSAGE", errorMessage);
    i.putExtra("com.mivorio.dev230101.app308857.extra.FILE", file);
    broadcastManager.sendBroadcast(i);
  }

  final void broadcastLoaded(String filename) {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev230101.app308857.AudioCache.broadcast.LOADED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.mivorio.dev230101.app308857.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(i);
  }

  final void broadcastCancelled(String filename) {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev230101.app308857.AudioCache.broadcast.CANCELLED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.mivorio.dev230101.app308857.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(i);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new LocalBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again.
    return true;
  }

  /**
   * Called by the system when the service is first created. Do not call this
   * method directly.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);

    // NetworkChecker and the cache maps take no context, so they are given the app's here.
    NetworkChecker.context = getApplicationContext();
    AudioCacheMap.cacheDirectory = getCacheDir().getAbsolutePath();

    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final NotificationChannel audioChannel = new NotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL,
          getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      audioChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      audioChannel.setShowBadge(false);
      audioChannel.enableLights(false);
      audioChannel.enableVibration(false);

      notificationManager.createNotificationChannel(audioChannel);
    }

    // A null or EMPTY_MAP is replaced, so later code can call currentMap without a null check
    // until onDestroy.
    if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY_MAP)) {
      currentMap = new AudioCacheMap(mapListener);
    }
    currentMap.itemListener = itemListener;

    // register for file downloader broadcasts
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app308857.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev230101.app308857.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev230101.app308857.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev230101.app308857.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev230101.app308857.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev230101.app308857.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.mivorio.dev230101.app308857.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev230101.app308857.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // savingFilename is reset here, and not only at declaration, so a recreated service does
        // not skip saves because of leftover state.
        savingFilename = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev230101.app308857.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.mivorio.dev230101.app308857.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.mivorio.dev230101.app308857.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev230101.app308857.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFilename = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev230101.app308857.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.mivorio.dev230101.app308857.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev230101.app308857.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  private FileDownloaderReceiver downloaderReceiver;

  private AudioCacheSaverReceiver saverReceiver;

  private AudioCacheLoaderReceiver loaderReceiver;

  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Called by the system to notify a Service that it is no longer used and is
   * being removed. The service should clean up any resources it holds (threads,
   * registered receivers, etc) at this point. Upon return, there will be no more
   * calls in to this Service object and it is effectively dead. Do not call this
   * method directly.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Receivers are unregistered first, so no result can arrive while the final save starts and
    // the map is released. The save goes to a separate saver that reads the map from audioCaches.
    saveIfChanged();
    releaseCurrentMap();
    super.onDestroy();
  }

  private void saveIfChanged() {
    if (hasPendingChanges()) {
      saveFile(currentFilename, currentMap);
    }
  }

  private boolean hasPendingChanges() {
    // Both times are wall-clock milliseconds. A clock moved backwards can hide changes until the
    // next edit.
    return (lastChangeTime > lastSaveTime);
  }

  private void releaseCurrentMap() {
    if (currentMap != null) {
      currentMap.itemListener = null;
      currentMap.mapListener = null;
    }
    // After this, methods that guard against a null currentMap return defaults. The receivers no
    // longer get events, because they were unregistered above.
    currentMap = null;
  }

  /**
   * Called by the system when the overall system is running low on memory.
   */
  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Called by the system each time a client starts the service. Do not call this
   * method directly.
   *
   * @return START_NOT_STICKY
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    final String action = intent.getAction();

    // START and SET_ITEM do nothing beyond keeping the service started. A null action throws here.
    if (action.equals("com.mivorio.dev230101.app308857.AudioCache.action.START")) {
    }
    else if (action.equals("com.mivorio.dev230101.app308857.AudioCache.action.SAVE_CACHE")) {
      String cacheFilename = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.FILENAME");
      if ((cacheFilename == null) || (cacheFilename.length() == 0)) {
        if ((currentFilename != null) && (currentFilename.length() > 0)) {
          cacheFilename = currentFilename;
        }
      }

      // optionally save only when there are unsaved changes
      boolean saveIfChanged = intent.getBooleanExtra("com.mivorio.dev230101.app308857.extra.ONLY_IF_CHANGED", false);

      if ((!saveIfChanged) || hasPendingChanges()) {
        saveCache(cacheFilename);
      }
    }
    else if (action.equals("com.mivorio.dev230101.app308857.AudioCache.action.LOAD_CACHE")) {
      String cacheFilename = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.FILENAME");
      if ((cacheFilename == null) || (cacheFilename.length() == 0)) {
        if ((currentFilename != null) && (currentFilename.length() > 0)) {
          cacheFilename = currentFilename;
        }
      }
      loadFile(cacheFilename);
    }
    else if (action.equals("com.mivorio.dev230101.app308857.AudioCache.action.SET_ITEM")) {
    }
    else if (action.equals("com.mivorio.dev230101.app308857.AudioCache.action.DOWNLOAD")) {
      final String fromUri = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.FROM_URI");
      final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app308857.extra.OVERWRITE", false);
      final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app308857.extra.AUTOPLAY", false);
      final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app308857.extra.AUTOPLAY_INTENT");

      enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
    }
    else if (action.equals("com.mivorio.dev230101.app308857.AudioCache.action.DELETE")) {
      final String fromUri = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.FROM_URI");
      deleteCachedFile(fromUri);
    }

    // The service is not restarted after being killed. Pending state lives only in memory, apart
    // from the not-found flags.
    return Service.START_NOT_STICKY;
  }

  /**
   * Receives the broadcasts of AudioCacheSaver
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    /**
     * Called when the BroadcastReceiver is receiving an Intent broadcast.
     *
     * @param context The Context in which the receiver is running.
     * @param intent  The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.mivorio.dev230101.app308857.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String cacheFilename = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.FILENAME");
        // Only a result for the file in progress clears savingFilename. A stale result from an
        // earlier save is dropped.
        if ((cacheFilename != null) && cacheFilename.equals(savingFilename)) {
          lastSaveTime = System.currentTimeMillis();

          Intent i = new Intent();
          i.setAction("com.mivorio.dev230101.app308857.AudioCache.broadcast.SAVED");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.mivorio.dev230101.app308857.extra.FILENAME", cacheFilename);
          broadcastManager.sendBroadcast(i);

          savingFilename = "";

          // A load waiting behind this save starts only after the save ends, in every outcome, so
          // the load never reads a half-written file.
          if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
            loadFile(queuedFilename);
            queuedFilename = "";
          }
        }
      }
      else if ("com.mivorio.dev230101.app308857.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String cacheFilename = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.FILENAME");
        if ((cacheFilename != null) && cacheFilename.equals(savingFilename)) {
          broadcastCancelled(cacheFilename);

          savingFilename = "";

          if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
            loadFile(queuedFilename);
            queuedFilename = "";
          }
        }
      }
      else if ("com.mivorio.dev230101.app308857.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String cacheFilename = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.FILENAME");
        if ((cacheFilename != null) && cacheFilename.equals(savingFilename)) {
          broadcastFailure();
          
          savingFilename = "";

          if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
            loadFile(queuedFilename);
            queuedFilename = "";
          }
        }
      }
    }

  }

  /**
   * Receives the broadcasts of AudioCacheLoader
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    /**
     * Called when the BroadcastReceiver is receiving an Intent broadcast.
     *
     * @param context The Context in which the receiver is running.
     * @param intent  The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      final boolean mergeAndDelete = intent
          .getBooleanExtra("com.mivorio.dev230101.app308857.extra.MERGE_AND_DELETE", false);

      if ("com.mivorio.dev230101.app308857.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String cacheFilename = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.FILENAME");
        if ((cacheFilename != null) && (cacheFilename.length() > 0)) {

          // In merge mode the loaded file is folded into the open map, and the file is then
          // deleted and marked not found, so it is never loaded again. currentFilename keeps its
          // value, and the merged map is registered under that name.
          if (mergeAndDelete) {
            boolean merged = false;
            if (cacheFilename.length() > 0) {
              if (!cacheFilename.equals(currentFilename)) {
                AudioCacheMap otherCache = getCache(cacheFilename);
                if (otherCache != null) {
                  otherCache.mapListener = mapListener;
                  otherCache.itemListener = itemListener;
                  // If the loaded map is already the current one, there is nothing to merge,
                  // because merging a map into itself would duplicate work.
                  if (otherCache != currentMap) {
                    if (currentMap != null) {
                      otherCache.mergeFrom(currentMap);
                    }
                  }
                  currentMap = otherCache;
                  // The merged map is re-registered under the current name, and the loaded name is
                  // then dropped from audioCaches.
                  registerCache(currentFilename, currentMap);

                  // delete the merged file
                  File deleteFile = getFileStreamPath(cacheFilename);
                  final String deleteFromPath = deleteFile.getAbsolutePath();
                  if (deleteFile.exists()) {
                    FileDeleteTask deleteFileTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                      @Override
                      public void onDeleted(boolean success) {
                      }
                    });
                    deleteFileTask.execute(deleteFromPath);
                  }
                  merged = true;

                  // flag the merged file as not found from now on
                  markNotFound(AudioCacheService.this, cacheFilename);

                  if (cacheFilename.length() > 0) {
                    if (audioCaches != null) {
                      audioCaches.remove(cacheFilename);
                    }
                  }
                }
              }
            }

            if (merged) {
              // merging may have changed items on currentMap, so mark it as changed
              lastChangeTime = System.currentTimeMillis();

              broadcastLoaded(cacheFilename);
            }
          }
          else if (cacheFilename.equals(currentFilename)) {
            // openCache is called with pinned set, so an in-memory map built while the load ran is
            // merged into the loaded one.
            openCache(cacheFilename, true);

            if (cacheFilename.equals(queuedFilename)) {
              queuedFilename = "";
            }
            
            // mark the cache as changed so it gets saved
            lastChangeTime = System.currentTimeMillis();

            broadcastLoaded(cacheFilename);

            loadingFilename = "";
          }
        }
      }
      else if ("com.mivorio.dev230101.app308857.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String cacheFilename = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.FILENAME");
        if ((cacheFilename != null) && cacheFilename.equals(loadingFilename)) {
          broadcastCancelled(cacheFilename);

          loadingFilename = "";
        }
      }
      else if ("com.mivorio.dev230101.app308857.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String cacheFilename = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.FILENAME");
        // In merge mode a missing file is only remembered. No failure is broadcast, and
        // loadingFilename is left as it is.
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, cacheFilename);
        }
        else if ((cacheFilename != null) && cacheFilename.equals(loadingFilename)) {
          broadcastFailure();
          
          loadingFilename = "";
        }
      }
      else if ("com.mivorio.dev230101.app308857.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String cacheFilename = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.FILENAME");
        if (!mergeAndDelete) {
          if ((cacheFilename != null) && cacheFilename.equals(loadingFilename)) {

            broadcastFailure();
            
            loadingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Receives the broadcasts of AudioCacheUpdater
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    /**
     * Called when the BroadcastReceiver is receiving an Intent broadcast.
     *
     * @param context The Context in which the receiver is running.
     * @param intent  The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.mivorio.dev230101.app308857.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.KEY");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          final String toPath = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.PATH");

          final boolean autoplay = intent
              .getBooleanExtra("com.mivorio.dev230101.app308857.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent i = intent
                .getParcelableExtra("com.mivorio.dev230101.app308857.extra.AUTOPLAY_INTENT");
            if (i != null) {
              try {
                i.send();
              } catch (PendingIntent.CanceledException e) {
                // ignore
              }
            }
          }

          // Only a download this service queued lowers activeDownloads. Updates for other
          // downloads just rebroadcast.
          if (isQueued(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            broadcastDownloaded(fromUri, toPath);

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
          else {
            broadcastDownloaded(fromUri, toPath);
          }
        }
      }
      else if ("com.mivorio.dev230101.app308857.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.KEY");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (isQueued(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      else if ("com.mivorio.dev230101.app308857.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String fromUri = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.KEY");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (isQueued(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Receives the broadcasts of FileDownloader
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    /**
     * Called when the BroadcastReceiver is receiving an Intent broadcast.
     *
     * @param context The Context in which the receiver is running.
     * @param intent  The Intent being received.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
      final String action = intent.getAction();

      String cacheFilename = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.AUDIO_CACHE_FILENAME");

      // relevant is true only when the download was started while the same cache file was open.
      // Other results are still applied here if the current map has an entry for the URI.
      boolean relevant = (cacheFilename != null) && cacheFilename.equals(currentFilename);

      if ("com.mivorio.dev230101.app308857.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String fromUri = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (relevant || currentMap.hasEntry(fromUri)) {
            final String toPath = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.TO_PATH");

            currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

            // track the download so its later broadcasts are recognised
            addPending(fromUri);

            Intent i = new Intent();
            i.setAction("com.mivorio.dev230101.app308857.AudioCache.broadcast.DOWNLOADING");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.mivorio.dev230101.app308857.extra.FROM_URI", fromUri);
            i.putExtra("com.mivorio.dev230101.app308857.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(i);
          }
        }
      }

      if ("com.mivorio.dev230101.app308857.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (relevant || currentMap.hasEntry(fromUri)) {
            final String toPath = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.TO_PATH");

            currentMap.setPinned(fromUri, true);
            currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app308857.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent i = intent.getParcelableExtra("com.mivorio.dev230101.app308857.extra.AUTOPLAY_INTENT");
              if (i != null) {
                try {
                  i.send();
                } catch (PendingIntent.CanceledException e) {
                  // ignore
                }
              }
            }

            // only downloads we track count toward the active total
            boolean trackTheDownload = relevant || isQueued(fromUri);

            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            broadcastDownloaded(fromUri, toPath);
            if (trackTheDownload) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }

          // This runs even when the current map also took the result, so a download for another
          // cache file updates that file's saved copy through AudioCacheUpdater.
          if (!relevant) {
            // record the download in the cache file it belongs to
            final String toPath = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.TO_PATH");

            if ((cacheFilename != null) && (cacheFilename.length() > 0) && (fromUri != null)
                && (fromUri.length() > 0) && (toPath != null) && (toPath.length() > 0)) {

              Intent updateMapIntent = new Intent("com.mivorio.dev230101.app308857.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                  getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                // All of the downloader's extras are passed on. AudioCacheUpdaterReceiver then
                // fires the autoplay intent on SAVED, so AUTOPLAY is dropped when the current map
                // handled it above.
                updateMapIntent.putExtras(intent.getExtras());
                if (currentMap.hasEntry(fromUri)) {
                  updateMapIntent.removeExtra("com.mivorio.dev230101.app308857.extra.AUTOPLAY");
                }
              }
              updateMapIntent.putExtra("com.mivorio.dev230101.app308857.extra.AUDIO_CACHE_FILENAME", cacheFilename);
              updateMapIntent.putExtra("com.mivorio.dev230101.app308857.extra.KEY", fromUri);
              updateMapIntent.putExtra("com.mivorio.dev230101.app308857.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, updateMapIntent);
            }
          }
        }
      }
      else if ("com.mivorio.dev230101.app308857.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String fromUri = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (relevant || currentMap.hasEntry(fromUri)) {
            final long progressBytes = intent.getLongExtra("com.mivorio.dev230101.app308857.extra.PROGRESS_BYTES", 0);
            final long totalBytes = intent.getLongExtra("com.mivorio.dev230101.app308857.extra.TOTAL_BYTES", 0);

            final String toPath = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.TO_PATH");
            String name = "";
            if (toPath != null) {
              int slashIndex = toPath.lastIndexOf('/');
              if (slashIndex < 0) {
                slashIndex = toPath.lastIndexOf('\\');
              }
              if (slashIndex >= 0) {
                name = toPath.substring(slashIndex + 1);
              }
              else {
                name = toPath;
              }
            }

            // The byte counts are cast to int for setProgress. Sizes over Integer.MAX_VALUE wrap.
            // When totalBytes is 0 the bar has no maximum.
            final Notification notification = getNotificationBuilder().setContentText(name).setProgress(
                (int) totalBytes, (int) progressBytes, false).build();
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }
      else if ("com.mivorio.dev230101.app308857.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (relevant || currentMap.hasEntry(fromUri)) {
            currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

            if (relevant || isQueued(fromUri)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
      else if ("com.mivorio.dev230101.app308857.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fromUri = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (relevant || currentMap.hasEntry(fromUri)) {
            currentMap.setStatus(fromUri, CacheItem.Status.ERROR);

            final String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app308857.extra.ERROR_MESSAGE");
            if ((errorMessage != null) && (errorMessage.length() > 0)) {
              Intent i = new Intent();
              i.setAction("com.mivorio.dev230101.app308857.AudioCache.broadcast.ERROR");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              i.putExtra("com.mivorio.dev230101.app308857.extra.ERROR_MESSAGE", errorMessage);
              broadcastManager.sendBroadcast(i);
            }
            else {
              broadcastFailure();
            }

            if (relevant || isQueued(fromUri)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Called when a task of this application has been removed by the user.
   */
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Delete the cached file of the given item
   *
   * @param filename from URI or other key
   * @return whether the item was cached by us
   */
  public final boolean deleteCachedFile(final String filename) {
    // No cached file is deleted when NetworkChecker disallows, and false is returned.
    boolean result = (currentMap != null) && (filename != null) && (filename.length() > 0)
        && NetworkChecker.isAllowed() && currentMap.isCached(filename);
    if (result) {
      final String fileToDelete = currentMap.getCachePath(filename);
      if ((fileToDelete != null) && (fileToDelete.length() > 0)) {
        File f = new File(fileToDelete);
        if (f.exists()) {
          FileDeleteTask deleteFileTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
              if (success) {
                currentMap.setPinned(filename, false);
                currentMap.setStatus(filename, CacheItem.Status.READY);

                broadcastDeleted(filename, fileToDelete);
              }
              else {
                broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, fileToDelete));
              }
            }
          });

          deleteFileTask.execute(fileToDelete);
        }
        else {
          // If the file is already missing, the entry is reset without sending a DELETED
          // broadcast.
          currentMap.setPinned(filename, false);
          currentMap.setStatus(filename, CacheItem.Status.READY);
        }
      }
    }
    return result;
  }

  final void saveCache(String filename) {
    saveFile(filename, currentMap);
  }

  public final boolean downloadFile(String fromUri) {
    return enqueueDownload(fromUri, false, false, null);
  }

  /**
   * (Re)Load the given AudioCacheMap file from the local cache
   *
   * @param filename the cache file to load
   */
  final void loadFile(String filename) {
    if ((filename != null) && (filename.length() > 0)) {
      // A repeated request for the file already loading is ignored. loadingFilename is set before
      // startService so that results can be matched.
      if (!filename.equals(loadingFilename)) {
        Intent loadThis = new Intent(this, AudioCacheLoader.class);
        loadThis.putExtra("com.mivorio.dev230101.app308857.extra.FILENAME", filename);
        loadingFilename = filename;

        startService(loadThis);

        if (filename.equals(queuedFilename)) {
          queuedFilename = "";
        }
      }
    }
  }

  /**
   * Makes the given cache file current, starting a load if it is not registered
   * yet; when pinned, the previous map is merged into a registered one
   */
  final void openCache(String audioCacheFilename, boolean pinned) {
    // An unregistered file gets a fresh empty map at once, registered under the name, while the
    // load runs. The map is filled when LOADED arrives.
    AudioCacheMap cache = getCache(audioCacheFilename);
    if (cache == null) {
      currentMap = new AudioCacheMap(mapListener);
      currentMap.itemListener = itemListener;
      registerCache(audioCacheFilename, currentMap);

      loadFile(audioCacheFilename);
    }
    else {
      cache.mapListener = mapListener;
      cache.itemListener = itemListener;
      if (pinned && (currentMap != null) && (cache != currentMap)) {
        cache.mergeFrom(currentMap);
      }
      currentMap = cache;
    }

    // This is set in both branches, so the name becomes current even before its data has loaded.
    currentFilename = audioCacheFilename;
  }

  /**
   * itemKey is expected to be the from-URI
   *
   * @param itemKey the key to look up
   * @return an empty item if no cache is open
   */
  public final CacheItem getCacheItem(String itemKey) {
    CacheItem result;
    if (currentMap != null) {
      result = currentMap.getItem(itemKey);
    }
    else {
      result = CacheItem.empty();
    }
    return result;
  }

  public final void setProgress(String key, int progress) {
    if (currentMap != null) {
      currentMap.setProgress(key, progress);
    }
  }

  public final void setStatus(String key, CacheItem.Status status) {
    if (currentMap != null) {
      currentMap.setStatus(key, status);
    }
  }

  public final void setPinned(String key, boolean pinned) {
    if (currentMap != null) {
      currentMap.setPinned(key, pinned);
    }
  }

  /**
   * Returns true for files that have an entry in our map, regardless of current
   * usage or status
   *
   * @param itemKey the filename or other key to perform the lookup by -- this is
   *                typically the 'from' URI
   * @return whether a file lookup would return an item, not falling back on the
   * disk system
   */
  public final boolean hasEntry(String itemKey) {
    boolean result = false;

    if (currentMap != null) {
      result = currentMap.hasEntry(itemKey);
    }

    return result;
  }

  public final boolean isCached(String itemKey) {
    boolean result = false;
    if (currentMap != null) {
      result = currentMap.isCached(itemKey);
    }
    return result;
  }

  /**
   * The full path of a file name inside the cache directory
   *
   * @param filename a CacheItem's filename
   */
  public final String getFilePath(String filename) {
    return new File(getCacheDir(), filename).getAbsolutePath();
  }

  public final String getCachePath(String itemKey) {
    String result = "";
    if (currentMap != null) {
      result = currentMap.getCachePath(itemKey);
    }
    return result;
  }

  /**
   * A key already in pendingDownloads returns true at once, with no second notification and no
   * change to activeDownloads. Every other call adds one to activeDownloads and enters the
   * foreground; when the item is then served from the cache or the network is not allowed, nothing
   * is queued and the call takes that one away again.
   */
  public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    boolean result = false;

    // check if we are already downloading this file
    if (isQueued(fromUri)) {
      result = true;
    }
    else {
      final Notification notification = getNotificationBuilder().setContentText("").build();

      // activeDownloads counts foreground holds. Each receiver path that finishes a tracked
      // download takes one away and clamps it at 0, and only on reaching 0 does it save and leave
      // the foreground.
      activeDownloads++;

      // Issue the notification.
      startForeground(R.id.audio_download_notification, notification);

      if ((currentMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
        // reuse the cached file if it is still on disk
        boolean attemptSet = false;

        // A cached entry whose file has gone from disk falls through to a fresh download.
        if (!overwrite && currentMap.isCached(fromUri)) {
          final String existingPath = currentMap.getCachePath(fromUri);
          if (new File(existingPath).exists()) {
            currentMap.setStatus(fromUri, CacheItem.Status.READY);

            result = true;

            Intent i = new Intent();
            i.setAction("com.mivorio.dev230101.app308857.AudioCache.broadcast.ALREADY_IN_CACHE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.mivorio.dev230101.app308857.extra.FROM_URI", fromUri);
            i.putExtra("com.mivorio.dev230101.app308857.extra.TO_PATH", existingPath);
            broadcastManager.sendBroadcast(i);

            attemptSet = true;
          }
          // otherwise we'll just have to try to download the file
        }

        // not usable from the cache, so download it
        if (!attemptSet && NetworkChecker.isAllowed()) {
          currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);

          final File storageDirectory = new File(currentMap.getDirectory());
          storageDirectory.mkdirs();

          final String toPath = currentMap.generatePath(fromUri);
          // The path is recorded before the downloader starts, so the TO_PATH extra below comes
          // back from the map rather than from generatePath directly.
          currentMap.recordPath(fromUri, toPath);

          Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
          downloadIntent.putExtra("com.mivorio.dev230101.app308857.extra.FROM_URI", fromUri);
          downloadIntent.putExtra("com.mivorio.dev230101.app308857.extra.TO_PATH", currentMap.getCachePath(fromUri));
          downloadIntent.putExtra("com.mivorio.dev230101.app308857.extra.ACCEPT_HEADER", "audio/*");
          downloadIntent.putExtra("com.mivorio.dev230101.app308857.extra.AUTOPLAY", autoplay);
          // tag the download with the current cache filename
          downloadIntent.putExtra("com.mivorio.dev230101.app308857.extra.AUDIO_CACHE_FILENAME", currentFilename);
          downloadIntent.putExtra("com.mivorio.dev230101.app308857.extra.TIMESTAMP", System.currentTimeMillis());
          if (autoplayIntent != null) {
            downloadIntent.putExtra("com.mivorio.dev230101.app308857.extra.AUTOPLAY_INTENT", autoplayIntent);
          }
          downloadIntent.putExtra("com.mivorio.dev230101.app308857.extra.OVERWRITE", false);

          // reject HTML responses
          final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
          unacceptableMimeTypes.add("text/html");
          downloadIntent.putStringArrayListExtra("com.mivorio.dev230101.app308857.extra.UNACCEPTABLE_MIME_TYPES",
              unacceptableMimeTypes);

          startService(downloadIntent);

          // mark so we can realize when this download is cancelled or completed
          addPending(fromUri);

          result = true;
        }
      }

      // nothing was queued, so no receiver path will give back the hold taken above
      if (!isQueued(fromUri)) {
        activeDownloads--;
        if (activeDownloads <= 0) {
          activeDownloads = 0;
          saveIfChanged();
          stopForeground(true);
        }
      }
    }

    return result;
  }

  private StatusListener statusListener;
}
