package com.mivorio.dev230101.app308857;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by their from-URI. The map is saved to and loaded
 * from the app's files under the cache file name; the downloaded files lie in the cache directory.
 */
public class AudioCacheMap {

    /**
     * One instance is shared by every user; a set call on it would change it for all of them.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * The directory of the downloaded files, set by AudioCacheService when it is created
     */
    static String cacheDirectory;

    /**
     * read rejects any other number with an IOException. A change to write's layout needs a new
     * number, and files in the old layout then fail to load.
     */
    private static final int FILE_VERSION = 1;

    interface MapListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * The setters call it after leaving this map's lock, so the listener runs without this monitor
     * held.
     */
    AudioCacheApi.StatusListener itemListener;

    MapListener mapListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * @return the entry of the key, or an empty item when there is none
     */
    synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // A missing key gives a new empty item, not null. Changes to that item are not stored in
        // the map.
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    void setStatus(String key, CacheItem.Status status) {
        final boolean changed;
        synchronized (this) {
            // A key without an entry counts as changed even if the value equals the default, so
            // the listener hears of every new entry.
            changed = !items.containsKey(key) || (obtainItem(key).status != status);
            obtainItem(key).status = status;
        }
        if (changed) {
            notifyChanged(key);
        }
    }

    void setPinned(String key, boolean pinned) {
        final boolean changed;
        synchronized (this) {
            changed = !items.containsKey(key) || (obtainItem(key).cached != pinned);
            obtainItem(key).cached = pinned;
        }
        if (changed) {
            notifyChanged(key);
        }
    }

    void setProgress(String key, int progress) {
        final boolean changed;
        synchronized (this) {
            changed = !items.containsKey(key) || (obtainItem(key).progress != progress);
            obtainItem(key).progress = progress;
        }
        if (changed) {
            notifyChanged(key);
        }
    }

    /**
     * Records the file of a download; the path is expected inside the cache directory
     */
    void recordPath(String key, String path) {
        final boolean changed;
        synchronized (this) {
            // Only the name is kept, and the directory is added back from cacheDirectory:
            // "/x/cache/a.mp3" is stored as "a.mp3".
            final String filename = new File(path).getName();
            changed = !items.containsKey(key) || !filename.equals(obtainItem(key).filename);
            obtainItem(key).filename = filename;
        }
        if (changed) {
            notifyChanged(key);
        }
    }

    /**
     * @return the full path of the key's file, or an empty string when it has none
     */
    synchronized String getCachePath(String key) {
        final String filename = getItem(key).filename;
        return (filename.length() > 0) ? new File(getDirectory(), filename).getAbsolutePath() : "";
    }

    String getDirectory() {
        return cacheDirectory;
    }

    /**
     * A path in the cache directory for a new download of the given URI: the key's recorded file
     * name, else the name the URI gives, numbered when another entry already uses it
     */
    synchronized String generatePath(String fromUri) {
        // A key that already has a file reuses its name, so a new download overwrites the earlier
        // file.
        String filename = getItem(fromUri).filename;
        if (filename.length() == 0) {
            final String guessedName = URLUtil.guessFileName(fromUri, null, null);
            // A dot at index 0 does not count as an extension. "song.mp3" numbers as "song-1.mp3",
            // but ".mp3" becomes ".mp3-1".
            final int dotIndex = (guessedName.lastIndexOf('.') > 0) ? guessedName.lastIndexOf('.') : guessedName.length();
            filename = guessedName;
            // Each candidate is built from guessedName, not from the previous candidate. If
            // "a.mp3" and "a-1.mp3" are taken, the result is "a-2.mp3".
            for (int number = 1; isFilenameUsed(filename); number++) {
                filename = guessedName.substring(0, dotIndex) + "-" + number + guessedName.substring(dotIndex);
            }
        }
        return new File(getDirectory(), filename).getAbsolutePath();
    }

    /**
     * The caller must hold this map's lock. The cost grows linearly with the number of entries.
     */
    private boolean isFilenameUsed(String filename) {
        for (CacheItem item : items.values()) {
            if (filename.equals(item.filename)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the other map's entries into this one. Where both have a key, the other map's entry
     * wins; if it has no file, this entry's file and cached flag are kept.
     */
    void mergeFrom(AudioCacheMap other) {
        // The other map is read under its own lock and merged in under this one, so the two
        // monitors are never held together. Two maps merging into each other at the same time
        // cannot deadlock.
        final Map<String, CacheItem> otherItems = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                otherItems.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                final CacheItem item = entry.getValue();
                final CacheItem ownItem = items.get(entry.getKey());
                // Only the file and the cached flag are kept. Status and progress always come from
                // the other map.
                if ((ownItem != null) && (item.filename.length() == 0)) {
                    item.filename = ownItem.filename;
                    item.cached = ownItem.cached;
                }
                // Merging does not notify itemListener.
                items.put(entry.getKey(), item);
            }
        }
    }

    /**
     * Saves the map to the app's file of that name
     */
    synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            write(output);
        }
    }

    /**
     * Adds the entries saved in the app's file of that name; a missing file throws
     * FileNotFoundException
     */
    synchronized void load(Context context, String filename) throws IOException {
        // Entries are added to the ones already present. A key found in the file overwrites the
        // entry in memory.
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            read(input);
        }
    }

    private void write(DataOutputStream output) throws IOException {
        // Layout: version, count, then for each entry its key, status name, cached flag, progress
        // and file name. read must follow the same order.
        output.writeInt(FILE_VERSION);
        output.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            output.writeUTF(entry.getKey());
            // Status is stored by constant name. Renaming a Status constant makes valueOf in read
            // throw on older files.
            output.writeUTF(item.status.name());
            output.writeBoolean(item.cached);
            output.writeInt(item.progress);
            // writeUTF needs a non-null string and allows at most 65535 encoded bytes for each key
            // and file name.
            output.writeUTF(item.filename);
        }
    }

    private void read(DataInputStream input) throws IOException {
        final int version = input.readInt();
        if (version != FILE_VERSION) {
            throw new IOException("Unknown cache file version " + version);
        }
        final int count = input.readInt();
        for (int index = 0; index < count; index++) {
            final String key = input.readUTF();
            final CacheItem item = new CacheItem();
            item.status = CacheItem.Status.valueOf(input.readUTF());
            item.cached = input.readBoolean();
            item.progress = input.readInt();
            item.filename = input.readUTF();
            items.put(key, item);
        }
    }

    /**
     * The caller must hold this map's lock. A missing key gets a new entry, which is stored.
     */
    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyChanged(String key) {
        final AudioCacheApi.StatusListener listener = itemListener;
        if (listener != null) {
            // The status is read again here rather than passed in, so the listener sees the value
            // current at call time.
            listener.onStatusChanged(key, getStatus(key));
        }
    }
}
