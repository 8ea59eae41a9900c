/*
 * Streams an HTTP GET into a file and reports progress through a ProgressCallback that can stop
 * it; copy and readText move any stream into another stream or into a UTF-8 string. download
 * checks the status and content type before it opens the file, so a rejected response writes
 * nothing.
 */
package com.evretec.slapping.sounds;

import java.io.ByteArrayOutputStream;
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
 * HTTP downloads to files, and stream helpers.
 */
final class DownloadUtils {

    /**
     * Follows a download and can stop it.
     */
    interface ProgressCallback {
        /** How many bytes to read between two onProgress calls. */
        int getProgressInterval();

        /** The length the server announced, or -1. */
        void setTotalBytes(long totalBytes);

        /** @return true to stop the download */
        boolean onProgress(long progressBytes);
    }

    private DownloadUtils() {
    }

    /**
     * GETs fromUrl into toFile. A status outside 2xx or a content type in unacceptableMimeTypes
     * throws IOException. A download that fails or is stopped leaves no file behind.
     */
    static void download(final String fromUrl, final File toFile, final String acceptHeader,
                         final Collection<String> unacceptableMimeTypes, final ProgressCallback callback)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUrl).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any code outside 200–299 fails, for example 304 or 404.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUrl);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the media type counts, lower-cased in a fixed locale: "Audio/MPEG;
                // charset=x" becomes "audio/mpeg", so the set must hold lower-case entries.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUrl);
                }
            }
            // getContentLength gives -1 when the server sends no length, and the callback gets
            // that -1 as is.
            callback.setTotalBytes(connection.getContentLength());
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                // The first report comes once a whole interval has been read: with an interval of
                // 65536 and full 8192-byte reads, that is after the eighth read.
                long nextReport = callback.getProgressInterval();
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (done >= nextReport) {
                        if (callback.onProgress(done)) {
                            // A stop leaves complete false, so the finally below deletes the
                            // partial file.
                            return;
                        }
                        nextReport = done + callback.getProgressInterval();
                    }
                }
                // A last report always follows the end of the stream. Returning true there still
                // discards the finished file.
                complete = !callback.onProgress(done);
            } finally {
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    static void copy(final InputStream in, final OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Holds the whole stream in memory before decoding it as UTF-8; neither helper closes the
     * streams it is given.
     */
    static String readText(final InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString("UTF-8");
    }
}
