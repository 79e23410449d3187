package com.mivorio.dev230101.app308857;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for, when that file is not the
 * one AudioCacheService has open
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PACKAGE_NAME = "com.mivorio.dev230101.app308857";

    /**
     * Action: mark {@link #EXTRA_KEY} downloaded to {@link #EXTRA_PATH} in the cache file
     * {@link #EXTRA_AUDIO_CACHE_FILENAME}, and save that file.
     */
    public static final String SET_DOWNLOADED = PACKAGE_NAME + ".AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Broadcast when the cache file is saved. Every broadcast has {@link #EXTRA_KEY},
     * {@link #EXTRA_PATH}, {@link #EXTRA_AUTOPLAY} and {@link #EXTRA_AUTOPLAY_INTENT} of the request.
     */
    public static final String SAVED = PACKAGE_NAME + ".AudioCacheUpdater.broadcast.SAVED";

    public static final String CANCELLED = PACKAGE_NAME + ".AudioCacheUpdater.broadcast.CANCELLED";

    public static final String ERROR = PACKAGE_NAME + ".AudioCacheUpdater.broadcast.ERROR";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = PACKAGE_NAME + ".extra.AUDIO_CACHE_FILENAME";

    public static final String EXTRA_KEY = PACKAGE_NAME + ".extra.KEY";

    public static final String EXTRA_PATH = PACKAGE_NAME + ".extra.PATH";

    public static final String EXTRA_AUTOPLAY = PACKAGE_NAME + ".extra.AUTOPLAY";

    public static final String EXTRA_AUTOPLAY_INTENT = PACKAGE_NAME + ".extra.AUTOPLAY_INTENT";

    /**
     * Differs from the other services' notification ids, so the notifications stay separate.
     */
    private static final int NOTIFICATION_ID = 3;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(getApplicationContext(),
                AudioCacheSaver.NOTIFICATION_CHANNEL).setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true).setShowWhen(false).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        String result;
        try {
            // the registered map if the file is open somewhere, else the saved one
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // This map has no listener, so the changes below notify no one.
                map = new AudioCacheMap(null);
                try {
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                    // the file is written new
                }
            }
            // The status is set last, so a listener that sees DOWNLOADED already finds the path
            // and the pinned flag.
            map.recordPath(key, path);
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // If cancelled at this point, a registered map keeps the changes in memory, but the
            // file is not written.
            if (cancelled) {
                result = CANCELLED;
            } else {
                map.save(this, filename);
                result = SAVED;
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = ERROR;
        }

        final Intent local = new Intent(result);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_KEY, key);
        local.putExtra(EXTRA_PATH, path);
        // The autoplay flag and PendingIntent are passed through unchanged for the receiver. Both
        // are false or null when the request lacked them.
        local.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        local.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
