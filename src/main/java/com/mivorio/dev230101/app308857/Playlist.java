package com.mivorio.dev230101.app308857;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks with its current index and its repeat and shuffle modes. The screen builds it
 * from the track arrays with {@link Builder}, or has the playlist manager expand the arrays with
 * {@link PlaylistExpander} and save and load it as a JSON file with {@link PlaylistFile}.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Ordering { MANUAL }

    /** Why the track changes: a skip asked for by the user, or the end of the current track. */
    public enum ChangeReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String source;
    public String description;
    public String trackType;
    /** The assets subfolder holding the list's sounds: the first path segment of the id. */
    public String assetFolder;
    public Ordering ordering;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Builder.ExpansionMode expansionMode;
    public String ownerClassName;
    public List<AudioItem> items = new ArrayList<>();
    public int queuePosition;
    /**
     * -1 means no track is current, and getCurrentItem then returns null.
     */
    private int currentIndex = -1;

    private Playlist(String id) {
        this.id = id;
        // Example: id "birds/morning" gives asset folder "birds". An id with no slash, or one
        // starting with a slash, gives null.
        int slash = id != null ? id.indexOf('/') : -1;
        this.assetFolder = slash > 0 ? id.substring(0, slash) : null;
    }

    /**
     * Builds the list that {@link PlaylistFile#load} has read.
     */
    Playlist(PlaylistFile playlistFile, Context context) {
        // A missing key gives null. This includes the three modes, whose null then replaces the
        // SEQUENTIAL and OFF defaults.
        this(playlistFile.json.optString("id", null));
        JSONObject json = playlistFile.json;
        name = json.optString("name", null);
        source = json.optString("source", null);
        description = json.optString("description", null);
        trackType = json.optString("trackType", null);
        ordering = readEnum(json, "ordering", Ordering.class);
        shuffleMode = readEnum(json, "shuffleMode", ShuffleMode.class);
        repeatMode = readEnum(json, "repeatMode", RepeatMode.class);
        expansionMode = readEnum(json, "expansionMode", Builder.ExpansionMode.class);
        ownerClassName = json.optString("ownerClassName", null);
        JSONArray entries = json.optJSONArray("items");
        for (int n = 0; entries != null && n < entries.length(); n++) {
            JSONObject entry = entries.optJSONObject(n);
            items.add(new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                    entry.optString("description", null), readEnum(entry, "type", AudioItem.Type.class)));
        }
    }

    private static <E extends Enum<E>> E readEnum(JSONObject json, String key, Class<E> type) {
        String name = json.optString(key, null);
        // A name that matches no constant makes valueOf throw IllegalArgumentException, not
        // IOException.
        return name != null ? Enum.valueOf(type, name) : null;
    }

    private static String nameOf(Enum<?> value) {
        return value != null ? value.name() : null;
    }

    /**
     * Called before two lists are compared field by field; there is nothing to check here.
     */
    static void checkConsistency() {
    }

    /**
     * The list goes through the playlist manager when its track data holds remote files or live
     * streams; a list of shipped assets only is built directly from the arrays.
     */
    static boolean isExpandable(Context context) {
        // One non-asset track makes the whole list expandable. An empty array gives false.
        for (String trackType : context.getResources().getStringArray(R.array.Audio34627_track_types)) {
            if (AudioItem.Type.fromName(trackType) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two lists are the same list when their ids match, even if their items differ, as before and
     * after expansion.
     */
    public boolean isSame(Playlist other) {
        // Two null ids count as the same list.
        return other != null && (id != null ? id.equals(other.id) : other.id == null);
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * There is no range check. An index outside the items makes getItem and getCurrentItem return
     * null.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the next track. A manual skip wraps to the first track. At the end of a track
     * ONE_TRACK keeps the index, ALL_TRACKS wraps and OFF stops after the last track. Returns
     * whether there is a track to play.
     */
    public boolean next(ChangeReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one replays the current track. With no current track yet, it falls through and
        // starts at 0.
        if (reason == ChangeReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // From -1 this gives 0, so the first call starts the list.
        int index = currentIndex + 1;
        if (index >= items.size()) {
            // Example: with 3 items at index 2, COMPLETED under OFF returns false and leaves the
            // index at 2. A manual skip from 2 goes to 0 in every mode.
            if (reason == ChangeReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            index = 0;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Moves to the previous track, wrapping from the first (or from no track) to the last.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Example: with 3 items, index 0 or -1 gives 2.
        currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        return true;
    }

    public static class Builder {
        public enum ExpansionMode { DEFAULT }

        public String id;
        public Ordering ordering;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public ExpansionMode expansionMode;
        private List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * The four arrays are parallel: entry n of each describes track n.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Each call makes a fresh list, so a later call leaves a list already handed to a
            // built Playlist unchanged. titles, descriptions and trackTypes need at least
            // files.length entries, or an ArrayIndexOutOfBoundsException is thrown.
            items = new ArrayList<>();
            for (int n = 0; n < files.length; n++) {
                items.add(new AudioItem(files[n], titles[n], descriptions[n], AudioItem.Type.fromName(trackTypes[n])));
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id);
            playlist.ordering = ordering;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.expansionMode = expansionMode;
            // The playlist takes the builder's list itself; only a later setTracks gives the
            // builder another one.
            playlist.items = items;
            return playlist;
        }
    }

    /**
     * The list as a JSON file in the app's files, with the time it was saved.
     */
    static class PlaylistFile {
        /**
         * load moves READING to DONE or FAILED; write sets no state. state is volatile so a change
         * made on one thread is seen on another.
         */
        enum FileState { READING, WRITING, DONE, FAILED, CANCELLED }

        volatile FileState state;
        /** When the file was written, in milliseconds since the epoch. */
        long savedAt;
        private Playlist playlist;
        private JSONObject json;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file; a missing file throws FileNotFoundException, a file that is no
         * playlist JSON an IOException.
         */
        void load(Context context, String fileName) throws IOException {
            // The file is opened before state is set, so a missing file throws with state
            // unchanged.
            InputStream in = context.openFileInput(fileName);
            state = FileState.READING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                JSONObject read = new JSONObject(bytes.toString("UTF-8"));
                // A file without savedAt fails here and comes out as IOException. json then stays
                // null, so state becomes FAILED.
                savedAt = read.getLong("savedAt");
                json = read;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                in.close();
                // a file that could not be read is no longer busy
                if (state == FileState.READING) {
                    // Only READING is settled here, so a state another thread set during the read,
                    // such as CANCELLED, is kept.
                    state = json != null ? FileState.DONE : FileState.FAILED;
                }
            }
        }

        boolean isBusy() {
            return state == FileState.READING || state == FileState.WRITING;
        }

        void write(DataOutputStream out) throws IOException {
            // savedAt is set before the JSON is built, so it changes even if the write then fails.
            savedAt = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("savedAt", savedAt);
                // put with a null value removes the key. Null fields are therefore left out of the
                // file and read back as null.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("source", playlist.source);
                json.put("description", playlist.description);
                json.put("trackType", playlist.trackType);
                json.put("ordering", nameOf(playlist.ordering));
                json.put("shuffleMode", nameOf(playlist.shuffleMode));
                json.put("repeatMode", nameOf(playlist.repeatMode));
                json.put("expansionMode", nameOf(playlist.expansionMode));
                json.put("ownerClassName", playlist.ownerClassName);
                JSONArray entries = new JSONArray();
                for (AudioItem item : playlist.items) {
                    entries.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", nameOf(item.type)));
                }
                json.put("items", entries);
                // Only the bytes are written; the caller owns out and closes it.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Turns the track entries into the items of a new list for the playlist manager; its state
     * lets the manager cancel it while it runs.
     */
    static class PlaylistExpander {
        enum ExpandState { STARTED, ACTIVE, DONE, CANCELLED }

        /**
         * volatile so a cancel from another thread is seen by the loop in build.
         */
        volatile ExpandState state = ExpandState.STARTED;
        String resourceName;
        String title;
        String description;
        String trackType;
        private final String playlistId;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        PlaylistExpander(String playlistId, String trackType) {
            this.playlistId = playlistId;
            this.trackType = trackType;
        }

        /**
         * Must be called before build. The arrays are parallel, and each needs at least
         * files.length entries.
         */
        PlaylistExpander withEntries(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Returns the expanded list, or null when cancelled meanwhile.
         */
        Playlist build() {
            state = ExpandState.ACTIVE;
            Playlist playlist = new Playlist(playlistId);
            playlist.source = resourceName;
            playlist.name = title;
            playlist.description = description;
            playlist.trackType = trackType;
            for (int n = 0; n < files.length; n++) {
                // Cancellation is checked before each item, so a cancel stops the expansion at the
                // next item and build returns null.
                if (isCancelled()) {
                    return null;
                }
                playlist.items.add(new AudioItem(files[n], titles[n], descriptions[n], AudioItem.Type.fromName(trackTypes[n])));
            }
            state = ExpandState.DONE;
            return playlist;
        }
    }
}
