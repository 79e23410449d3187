package com.mivorio.dev230101.app308857;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an AudioCacheMap from the app's files and registers it with AudioCacheService under its
 * file name
 */
public class AudioCacheLoader extends IntentService {

    private static final String PACKAGE_NAME = "com.mivorio.dev230101.app308857";

    /**
     * Broadcast when the map is loaded and registered. Every broadcast has {@link #EXTRA_FILENAME}
     * and echoes {@link #EXTRA_MERGE_AND_DELETE}.
     */
    public static final String LOADED = PACKAGE_NAME + ".AudioCacheLoader.broadcast.LOADED";

    public static final String FILE_NOT_FOUND = PACKAGE_NAME + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    public static final String CANCELLED = PACKAGE_NAME + ".AudioCacheLoader.broadcast.CANCELLED";

    public static final String ERROR = PACKAGE_NAME + ".AudioCacheLoader.broadcast.ERROR";

    /**
     * Request and broadcast Intent extras String field: the cache file name.
     */
    public static final String EXTRA_FILENAME = PACKAGE_NAME + ".extra.FILENAME";

    /**
     * Request and broadcast Intent extras boolean field: the loaded map is to be merged into
     * AudioCacheService's current map and its file deleted.
     */
    public static final String EXTRA_MERGE_AND_DELETE = PACKAGE_NAME + ".extra.MERGE_AND_DELETE";

    /**
     * Set in onDestroy and read only after the load, so a load that has started always runs to its
     * end.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        try {
            // The file is read into a fresh map. A read that fails partway throws, and the
            // half-filled map is dropped without being registered.
            final AudioCacheMap map = new AudioCacheMap(null);
            map.load(this, filename);
            // If the service was destroyed during the read, it broadcasts CANCELLED and registers
            // nothing.
            if (cancelled) {
                result = CANCELLED;
            } else {
                // AudioCacheService takes the map from the registry when LOADED arrives
                AudioCacheService.registerCache(filename, map);
                result = LOADED;
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because it is a subclass. A missing file is reported but
            // not printed.
            result = FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            result = ERROR;
        }

        // Every caught outcome reaches this broadcast, so the requester hears one of LOADED,
        // FILE_NOT_FOUND, CANCELLED or ERROR.
        final Intent local = new Intent(result);
        // LocalBroadcastManager matches every category of the intent, so receivers' filters must
        // include CATEGORY_DEFAULT.
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_FILENAME, filename);
        local.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
