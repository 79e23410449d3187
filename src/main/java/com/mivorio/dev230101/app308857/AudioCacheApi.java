package com.mivorio.dev230101.app308857;

/**
 * The audio cache as AudioCacheService offers it
 */
public interface AudioCacheApi {

    interface StatusListener {
        /**
         * Called with the entry's current status after any change to that entry, not only after
         * status changes.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
