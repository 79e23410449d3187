package com.mivorio.dev230101.app308857;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    private static final String PACKAGE_NAME = "com.mivorio.dev230101.app308857";

    /**
     * Broadcast when downloading completes successfully. Extras include {@link #EXTRA_FROM_URI}
     * (String) and {@link #EXTRA_TO_PATH} (String).
     */
    public static final String DOWNLOADED = PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADED";

    /**
     * Broadcast when downloading fails. Extras include {@link #EXTRA_FROM_URI} (String) and
     * {@link #EXTRA_ERROR_MESSAGE} (String).
     */
    public static final String ERROR = PACKAGE_NAME + ".FileDownloader.broadcast.ERROR";

    /**
     * Broadcast when downloading is cancelled. Extras include {@link #EXTRA_FROM_URI} (String).
     */
    public static final String CANCELLED = PACKAGE_NAME + ".FileDownloader.broadcast.CANCELLED";

    /**
     * Broadcast when downloading starts. Extras include {@link #EXTRA_FROM_URI} (String) and
     * {@link #EXTRA_TO_PATH} (String).
     */
    public static final String DOWNLOADING = PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADING";

    /**
     * Broadcast from time to time while downloading. Extras include {@link #EXTRA_FROM_URI}
     * (String), {@link #EXTRA_PROGRESS_BYTES} (long) and {@link #EXTRA_TOTAL_BYTES} (long).
     * Cancel the download at this point by sending an intent to this Service with action
     * {@link #CANCEL} and extra {@link #EXTRA_FROM_URI} (String).
     */
    public static final String PROGRESS = PACKAGE_NAME + ".FileDownloader.broadcast.PROGRESS";

    /**
     * Action to cancel an existing download task. Extra is {@link #EXTRA_FROM_URI} (String).
     */
    public static final String CANCEL = PACKAGE_NAME + ".FileDownloader.action.CANCEL";

    /**
     * Request and broadcast Intent extras String field: Original URI for the download.
     */
    public static final String EXTRA_FROM_URI = PACKAGE_NAME + ".extra.FROM_URI";

    /**
     * Request Intent extras long field: Timestamp from the request intent to this service.
     */
    public static final String EXTRA_TIMESTAMP = PACKAGE_NAME + ".extra.TIMESTAMP";

    /**
     * Request Intent extras String field: Destination path for downloading - either a directory or
     * a full path with filename.
     */
    public static final String EXTRA_TO_PATH = PACKAGE_NAME + ".extra.TO_PATH";

    /**
     * Request Intent extras String optional field: Accept: HTTP request header for the HTTP request
     */
    public static final String EXTRA_ACCEPT_HEADER = PACKAGE_NAME + ".extra.ACCEPT_HEADER";

    /**
     * Request Intent extras String list field: Mime types to reject after the HTTP request
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PACKAGE_NAME + ".extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Request Intent extras boolean field: Whether to overwrite an existing destination file. True
     * if not set.
     */
    public static final String EXTRA_OVERWRITE = PACKAGE_NAME + ".extra.OVERWRITE";

    /**
     * Broadcast Intent extras String field: Error message.
     */
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";

    /**
     * Progress broadcast Intent extras long field: number of bytes downloaded.
     */
    public static final String EXTRA_PROGRESS_BYTES = PACKAGE_NAME + ".extra.PROGRESS_BYTES";

    /**
     * Progress broadcast Intent extras long field: total number of bytes.
     */
    public static final String EXTRA_TOTAL_BYTES = PACKAGE_NAME + ".extra.TOTAL_BYTES";

    private volatile String fromUri;

    private volatile long timestamp;

    private volatile boolean cancelled;

    ProgressBroadcaster listener;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Zero means no timestamp, and onStartCommand treats it as matching any cancel.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancelled download broadcasts CANCELLED even when a file was written; a null file
        // without cancellation has already broadcast its error.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (toFile != null) {
            broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel matches unless both timestamps are set and the cancel is older than the
                // running request, so a stale cancel cannot stop a newer download of the same URI.
                boolean match = timestamp == 0 ||
                        this.timestamp == 0 ||
                        timestamp >= this.timestamp;
                // A cancel without a URI cancels whatever is running, while an empty or different
                // URI never matches.
                if (fromUri == null) {
                    match = true;
                } else if (fromUri.length() <= 0 || !fromUri.equals(this.fromUri)) {
                    match = false;
                }
                if (match) {
                    // Both flags are set because the download loop reads the listener's flag
                    // through onProgress, while onHandleIntent reads this one once the download
                    // returns.
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // This CANCELLED broadcast goes out right away, and onHandleIntent sends a
                    // second one once the download loop sees the flag.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents are still queued to onHandleIntent; with no TO_PATH extra they end as an
        // invalid-parameters error.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stopping the service, including through stopSelf above, flags the running download so
        // its progress callback reports cancellation.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * The actual download work provided by ContentDownloader
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        final File toFile;
        File toFolder = new File(toPath);
        // A directory target takes the file name guessed from the URI; any other path is used as
        // the full file name.
        if (toFolder.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFolder, filename);
        } else {
            toFile = toFolder;
        }
        // When overwrite is off and the file exists, nothing is downloaded and the existing file
        // is returned as if just downloaded.
        if (overwrite || !toFile.exists()) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wl != null) {
                    // With reference counting off, one release always frees the lock however often
                    // it was acquired.
                    wl.setReferenceCounted(false);
                    try {
                        wl.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String toPathActual = toFile.getAbsolutePath();
                broadcastDownloading(fromUri, toPathActual, requestIntent);
                // The request intent is copied so the progress broadcasts carry its extras as they
                // stood at the start.
                listener = new ProgressBroadcaster(fromUri, new Intent(requestIntent));
                ContentDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), requestIntent);
            } finally {
                if (wl != null && wl.isHeld()) {
                    wl.release();
                }
            }
            return null;
        }
        return toFile;
    }

    /**
     * Internal ProgressCallback implementation that broadcasts progress. It specifies an update
     * step of whichever is the larger of 5% of the total or 2MB.
     */
    private final class ProgressBroadcaster implements ContentDownloader.ProgressCallback {

        private String fromUri;

        boolean cancelled;

        private Intent requestIntent;

        private long totalBytes;

        ProgressBroadcaster(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getProgressStep() {
            // A step of 5% of the total or 2 MB, whichever is larger: a 100 MB file gives 5 MB and
            // a 10 MB file gives 2 MB. Before the total is set it is 2 MB.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
            }
            // Returning true tells the downloader to stop.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent local = new Intent();
        local.setAction(CANCELLED);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            // Request extras are copied first so the FROM_URI set after them overrides the
            // request's value.
            local.putExtras(requestIntent);
        }
        local.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(local);
    }

    private void broadcastDownloaded(String fromUri, String toPathActual, Intent requestIntent) {
        Intent local = new Intent();
        local.setAction(DOWNLOADED);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            local.putExtras(requestIntent);
        }
        local.putExtra(EXTRA_FROM_URI, fromUri);
        local.putExtra(EXTRA_TO_PATH, toPathActual);
        broadcastManager.sendBroadcast(local);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
        Intent local = new Intent();
        local.setAction(DOWNLOADING);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            local.putExtras(requestIntent);
        }
        local.putExtra(EXTRA_FROM_URI, fromUri);
        local.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(local);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent local = new Intent();
        local.setAction(ERROR);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            local.putExtras(requestIntent);
        }
        local.putExtra(EXTRA_FROM_URI, fromUri);
        local.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(local);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent local = new Intent();
        local.setAction(PROGRESS);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            local.putExtras(requestIntent);
        }
        local.putExtra(EXTRA_FROM_URI, fromUri);
        local.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        local.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(local);
    }

}
