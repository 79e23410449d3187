package com.mivorio.dev230101.app308857;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. An asset's uri is its file name inside the playlist's asset folder; a
 * remote file's or a live stream's uri is its http URL.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Maps a track type string of the track data ("asset", "remote", "stream"), in any case.
         */
        public static Type fromName(String name) {
            // Uses a fixed locale so that the mapping does not depend on the device language. An
            // unknown name throws IllegalArgumentException, and a null name throws
            // NullPointerException.
            return valueOf(name.toUpperCase(Locale.US));
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Reads the fields in the order writeToParcel writes them. Adding a field means changing both
     * methods.
     */
    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // A null type is written as a null string and comes back as null.
        type = typeName != null ? Type.valueOf(typeName) : null;
    }

    public static AudioItem empty() {
        // The empty item has the ASSET type, not a null type.
        return new AudioItem(null, null, null, Type.ASSET);
    }

    /**
     * Two items are the same when their uris match, ignoring case; two nulls are the same.
     */
    public static boolean isSame(AudioItem item, AudioItem other) {
        if (item == null || other == null) {
            return item == other;
        }
        // The comparison ignores case, so URLs that differ only in case count as the same track. A
        // null uri matches only a null uri.
        return item.uri != null ? item.uri.equalsIgnoreCase(other.uri) : other.uri == null;
    }

    /**
     * Decodes escaped characters and trims the uri, so that two spellings of one uri compare equal.
     */
    public static String normalizeUri(String uri) {
        // "a%20b " becomes "a b". A null uri stays null.
        return uri != null ? Uri.decode(uri).trim() : null;
    }

    /** Remote files and live streams are played from the network. */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.STREAM;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only remote files can be downloaded; a live stream has no end. */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type is written by constant name. The Parcel constructor turns it back with valueOf.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
