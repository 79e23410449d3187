package com.mivorio.dev230101.app308857;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a shipped sound's tags from its asset. It gets only the file descriptor, so it calls back
 * with an item built from the tags (its title is the title tag).
 */
public class AssetFetchTask extends MetadataTask<AssetFileDescriptor> {

    public interface AssetFetchListener {
        void onMetadataFetched(AudioItem item, Metadata metadata);

        /** The sound cannot be read or has none of the tags. */
        void onMetadataFetchFailed(AudioItem item);
    }

    private final AssetFetchListener listener;

    public AssetFetchTask(AssetFetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; any others are ignored.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } catch (RuntimeException e) {
                // The retriever cannot read the sound.
                e.printStackTrace();
                // After a cancel neither listener method is called. readTags keeps the same rule.
                if (!isCancelled()) {
                    // The item has no uri or title because the task has only the descriptor.
                    listener.onMetadataFetchFailed(new AudioItem(null, null, null, AudioItem.Type.ASSET));
                }
                return null;
            }
            // The uri is null because a descriptor carries no name.
            return readTags(this, retriever, null, AudioItem.Type.ASSET, listener);
        } finally {
            // Runs on every path, including the early failure return. It releases the retriever
            // and closes the descriptor, so the caller must not reuse the descriptor.
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set, and calls
     * back with an item of that title unless the task was cancelled. Also used by UrlMetadataTask.
     */
    static Metadata readTags(MetadataTask<?> task, MediaMetadataRetriever retriever, String uri, AudioItem.Type type, AssetFetchListener listener) {
        AudioItem item = new AudioItem(uri, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), null, type);
        Metadata metadata = new Metadata();
        metadata.artistName = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.albumName = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.trackYear = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The tags are read before this check. A cancelled task still does the reads but calls
        // back neither way.
        if (task.isCancelled()) {
            return null;
        }
        // Fails only when all four tags are missing. With any one tag present it succeeds, and the
        // other fields may be null.
        if (item.title == null && metadata.artistName == null && metadata.albumName == null && metadata.trackYear == null) {
            listener.onMetadataFetchFailed(item);
            return null;
        }
        listener.onMetadataFetched(item, metadata);
        return metadata;
    }

    /**
     * An IOException from release is printed and swallowed, so it cannot replace the task's
     * result.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
