package com.mivorio.dev230101.app308857;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from the SHOUTcast status page (/7.html) on the stream's server.
 * It gets only the stream's URL, so it calls back with the current playlist's item of that URL, or
 * with an item built from the URL (the URL is also its title) when the playlist has none.
 */
public class MetadataFetchTask extends MetadataTask<String> {

    public interface MetadataFetchListener {
        void onPlaylistFetched(AudioItem item, ShoutcastInfo shoutcastInfo);

        /** The status server does not answer (refused or timed out). */
        void onPlaylistNotFound();

        /** The status page cannot be read; shoutcastInfo is {@link ShoutcastInfo#empty()}. */
        void onMetadataFetchFailed(AudioItem item, ShoutcastInfo shoutcastInfo);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    private final MetadataFetchListener listener;

    public MetadataFetchTask(MetadataFetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        String uri = uris[0];
        AudioItem item = findItem(uri);
        ShoutcastInfo info = null;
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri);
            // Keeps the stream's scheme, host and port and replaces its path. A URL without a port
            // passes -1, which means the scheme's default port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers answer /7.html with the page only for a browser's user agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int responseCode;
            // Failing to reach the server is reported as not found, apart from a page that cannot
            // be read.
            try {
                responseCode = connection.getResponseCode();
            } catch (IOException e) {
                if (!isCancelled()) {
                    listener.onPlaylistNotFound();
                }
                return null;
            }
            // Any other status leaves info null, so the failure callback runs below.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                info = ShoutcastInfo.parse(readText(connection.getInputStream()));
            }
        } catch (IOException e) {
            // A malformed URL or a read error also falls through to onMetadataFetchFailed.
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A cancelled task calls no listener, even after a successful read.
        if (isCancelled()) {
            return null;
        }
        if (info != null) {
            listener.onPlaylistFetched(item, info);
        } else {
            listener.onMetadataFetchFailed(item, ShoutcastInfo.empty());
        }
        return info;
    }

    private static AudioItem findItem(String uri) {
        Playlist playlist = Audio34627_PlaylistManager.getCurrentPlaylist();
        // Without a current playlist the loop is skipped and an item is built from the URI.
        for (int n = 0; playlist != null && n < playlist.size(); n++) {
            // The match ignores case, and the first matching item wins.
            if (uri.equalsIgnoreCase(playlist.getItem(n).uri)) {
                return playlist.getItem(n);
            }
        }
        return new AudioItem(uri, uri, null, AudioItem.Type.STREAM);
    }

    private static String readText(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                text.write(buffer, 0, count);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return new String(text.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            inputStream.close();
        }
    }
}
