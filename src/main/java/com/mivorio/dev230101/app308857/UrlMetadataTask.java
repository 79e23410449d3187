package com.mivorio.dev230101.app308857;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote sound's tags from its URL. It gets only the URL, so it calls back with an item
 * built from the URL and the tags (its title is the title tag).
 */
public class UrlMetadataTask extends MetadataTask<String> {

    private final AssetFetchTask.AssetFetchListener listener;

    public UrlMetadataTask(AssetFetchTask.AssetFetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        // Only the first URL is read.
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                // An empty header map is passed, with the URL read as a remote source.
                retriever.setDataSource(url, new HashMap<String, String>());
            } catch (RuntimeException e) {
                // The retriever cannot reach or read the sound.
                e.printStackTrace();
                // A cancelled task reports nothing.
                if (!isCancelled()) {
                    listener.onMetadataFetchFailed(new AudioItem(url, null, null, AudioItem.Type.REMOTE));
                }
                return null;
            }
            return AssetFetchTask.readTags(this, retriever, url, AudioItem.Type.REMOTE, listener);
        } finally {
            // The retriever is released on every path, including failure and the return from
            // readTags.
            AssetFetchTask.release(retriever);
        }
    }
}
