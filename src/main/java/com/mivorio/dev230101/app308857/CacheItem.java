package com.mivorio.dev230101.app308857;

/**
 * One entry of an AudioCacheMap, keyed there by the item's from-URI
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;

    /**
     * Whether the downloaded file is kept in the cache
     */
    public boolean cached;

    /**
     * The cached file's name inside the cache directory; empty when there is none
     */
    public String filename = "";

    /**
     * Copied by the copy constructor like every other field; nothing here bounds its range.
     */
    public int progress;

    CacheItem() {
    }

    /**
     * Copies every field, so changing the copy's status or progress leaves the original as it was.
     */
    CacheItem(CacheItem other) {
        status = other.status;
        cached = other.cached;
        filename = other.filename;
        progress = other.progress;
    }

    /**
     * Each call gives a new item with status NONE, never a shared instance.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
