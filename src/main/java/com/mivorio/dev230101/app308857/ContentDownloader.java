/*
 * Downloads an http URL into a file in one blocking call. It rejects a response that is not 200 or
 * whose MIME type is listed, gives the callback the body's size, then copies the body in 8 KB
 * reads and reports cumulative byte counts, any of which can stop the copy. A copy that is stopped
 * or throws deletes the partial file, and the connection is disconnected on every path once
 * opened.
 */
package com.mivorio.dev230101.app308857;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches an http URL into a file
 */
final class ContentDownloader {

    /**
     * The download calls setTotalBytes once, before any onProgress, and each onProgress gets the
     * running total of bytes written so far.
     */
    interface ProgressCallback {
        /**
         * @return the number of bytes between two progress reports
         */
        int getProgressStep();

        /**
         * @return true to stop the download
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private ContentDownloader() {
    }

    /**
     * Downloads fromUri into toFile. A response whose MIME type is one of unacceptableMimeTypes is
     * refused with an IOException. A stopped or failed download leaves no file behind.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressCallback callback) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            final String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                // Parameters are cut and case is lowered, so "Text/HTML; charset=utf-8" is looked
                // up as "text/html"; the collection must hold bare lowercase types.
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // getContentLength gives -1 when the length is unknown, so the callback sees 0 in that
            // case.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));

            boolean complete = false;
            final InputStream input = connection.getInputStream();
            final OutputStream output = new FileOutputStream(toFile);
            try {
                final byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long reportedBytes = 0;
                boolean stop = false;
                int count;
                while (!stop && ((count = input.read(buffer)) != -1)) {
                    output.write(buffer, 0, count);
                    progressBytes += count;
                    // With a step of 65536 and reads that fill the buffer, the first report comes
                    // after the eighth read at 65536 bytes; a step of 0 or less reports after
                    // every read.
                    if (progressBytes - reportedBytes >= callback.getProgressStep()) {
                        reportedBytes = progressBytes;
                        stop = callback.onProgress(progressBytes);
                    }
                }
                // the last report gives the final count
                if (!stop && (reportedBytes < progressBytes)) {
                    stop = callback.onProgress(progressBytes);
                }
                // An exception from the loop skips this line, so complete stays false and the file
                // is deleted.
                complete = !stop;
            } finally {
                output.close();
                input.close();
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
