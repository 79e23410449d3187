/*
 * Writes one cache map from AudioCacheService's registry to disk and reports the outcome by local
 * broadcast, as a foreground IntentService. Each request names a cache file. The map registered
 * under that name is saved through AudioCacheMap.save, and one of SAVED, CANCELLED or ERROR is
 * sent with the file name echoed. Requests run one at a time on the IntentService worker thread.
 * onDestroy raises the cancelled flag, so a request that is still running and has not begun saving
 * reports CANCELLED.
 */
package com.mivorio.dev230101.app308857;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the AudioCacheMap registered with AudioCacheService under a file name to the app's file
 * of that name
 */
public class AudioCacheSaver extends IntentService {

    private static final String PACKAGE_NAME = "com.mivorio.dev230101.app308857";

    /**
     * Broadcast when the map is saved. Every broadcast has {@link #EXTRA_FILENAME}.
     */
    public static final String SAVED = PACKAGE_NAME + ".AudioCacheSaver.broadcast.SAVED";

    public static final String CANCELLED = PACKAGE_NAME + ".AudioCacheSaver.broadcast.CANCELLED";

    public static final String ERROR = PACKAGE_NAME + ".AudioCacheSaver.broadcast.ERROR";

    /**
     * Request and broadcast Intent extras String field: the cache file name.
     */
    public static final String EXTRA_FILENAME = PACKAGE_NAME + ".extra.FILENAME";

    /**
     * The notification channel AudioCacheService creates
     */
    static final String NOTIFICATION_CHANNEL = "audio_cache";

    /**
     * AudioService uses id 1 and AudioCacheUpdater uses 3, so each service's foreground
     * notification stays separate.
     */
    private static final int NOTIFICATION_ID = 2;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * On Android O and later this notification needs the channel to exist already, which relies on
     * AudioCacheService having created it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_save).setOnlyAlertOnce(true).setShowWhen(false).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the lookup returns null, nothing is written and ERROR is broadcast.
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        String result;
        if (map == null) {
            result = ERROR;
        } else if (cancelled) {
            result = CANCELLED;
        } else {
            try {
                map.save(this, filename);
                result = SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                result = ERROR;
            }
        }

        // The result string is used as the broadcast action, and CATEGORY_DEFAULT lets receivers
        // that filter on that category match it.
        final Intent local = new Intent(result);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
