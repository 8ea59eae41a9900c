/*
 * Fetches a live stream's SHOUTcast status page on a worker thread and turns it into
 * StreamMetadata. Only the stream url's protocol, host and port are kept. The base TrackInfoTask
 * hands the result to the StreamMetadataReceiver. If read returns null or a value fails to parse,
 * the receiver gets an error text instead.
 */
package com.evretec.slapping.sounds;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, /7.html on the stream's host and port, executed with
 * the stream's url. Its body holds seven comma-separated values: current listeners, stream
 * status, peak listeners, max listeners, unique listeners, bitrate and song title.
 */
public class StreamMetadataTask extends TrackInfoTask<String, StreamMetadata> {
    public StreamMetadataTask(final StreamMetadataReceiver receiver) {
        super(receiver);
    }

    @Override
    StreamMetadata read(final String url) throws IOException {
        URL stream = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                stream.getPort(), "/7.html").openConnection();
        try {
            // SHOUTcast sends the stream itself, not the page, to clients that aren't browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = DownloadUtils.readText(in);
            }
            // Tags are stripped first, and the split limit of 7 keeps commas in a song title
            // inside values[6]: a body of 3,1,10,100,5,128,A, B gives the title "A, B".
            String[] values = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (values.length < 7) {
                setError("No SHOUTcast status in " + connection.getURL());
                return null;
            }
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.status = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            // values[4] is never read, and capacity repeats the max listener count.
            metadata.listenerCapacity = metadata.maxListeners;
            metadata.bitrate = Integer.parseInt(values[5].trim());
            metadata.songTitle = values[6].trim();
            return metadata;
        } finally {
            // Runs on every path, including parse failures, so the connection is released on error
            // as well.
            connection.disconnect();
        }
    }
}
