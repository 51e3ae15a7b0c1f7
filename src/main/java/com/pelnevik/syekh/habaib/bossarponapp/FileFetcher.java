/*
 * Streams an HTTP response into a file in chunks and reports progress to a listener that can stop
 * the copy. First the request header is set, then the content type is checked against a blocklist,
 * then the body is copied. On any early exit the partial file is deleted, and the connection is
 * always disconnected.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP. A fetch that fails or is stopped leaves no file behind.
 */
public class FileFetcher {
    public interface FetchListener {
        int getBufferSize();

        /** Returns true to stop the fetch. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    public static void fetch(final String fromUri, final File destination, final String acceptHeader,
                             final Collection<String> unacceptableMimeTypes, final FetchListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                // Must be set before getContentType, which opens the connection and sends the
                // request.
                connection.setRequestProperty("Accept", acceptHeader);
            }
            String contentType = connection.getContentType();
            // Drops parameters and case: "Audio/MPEG; charset=x" becomes "audio/mpeg", and a
            // missing header gives "".
            String mimeType = (contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "");
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                // Rejected before the destination file is created, so nothing is written.
                throw new IOException("Unacceptable content type " + mimeType + " from " + fromUri);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(destination);
            boolean complete = false;
            try {
                // Can be -1 when the server sends no length.
                listener.setTotalBytes(connection.getContentLength());
                // The listener picks the chunk size, which must be positive.
                byte[] buffer = new byte[listener.getBufferSize()];
                long progressBytes = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // A true return stops the copy. complete stays false, so the finally block
                    // deletes the partial file.
                    if (listener.onProgress(progressBytes)) {
                        return;
                    }
                }
                complete = true;
            } finally {
                out.close();
                in.close();
                // Deletes the file after a stop or a read or write error, once both streams have
                // been closed.
                if (!complete) {
                    destination.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
