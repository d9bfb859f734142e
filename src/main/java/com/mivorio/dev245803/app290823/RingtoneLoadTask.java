/*
 * Reads a stream server's status page in the background and passes the parsed result to a
 * StatusCallback. doInBackground fetches the page, strips tags, splits the text on commas and
 * builds a StreamStatus. Any exception, including one from a short or non-numeric page, returns
 * the shared empty status instead.
 */
package com.mivorio.dev245803.app290823;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its SHOUTcast-style server: the 7.html page beside the
 * stream's URL (http://host:port/mount/ gives http://host:port/mount/7.html), whose body holds
 * current listeners, stream status, peak, max and unique listeners, bitrate and song title.
 * A failure, or a page that is no status, gives StreamStatus.empty().
 */
final class RingtoneLoadTask extends TrackInfoAsyncTask<String, StreamStatus> {
    /** Such a server answers other agents with the stream itself. */
    private static final String USER_AGENT = "Mozilla/5.0 (com.mivorio.dev245803.app290823)";

    private final StatusCallback callback;

    RingtoneLoadTask(StatusCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamStatus doInBackground(String... uris) {
        try {
            // The page name is resolved against the stream URL. A URL whose path ends in /mount/
            // gives /mount/7.html, while one ending in /mount with no slash gives /7.html at the
            // server root.
            HttpURLConnection connection = DownloadHelper.openConnection(
                    new URL(new URL(uris[0]), "7.html").toString(), null, USER_AGENT, 15000, 15000);
            StringBuilder page = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // Lines are joined without separators, so a value broken across two lines fuses
                // into one.
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    page.append(line);
                }
            }
            finally {
                connection.disconnect();
            }
            // The song title comes last and may hold commas of its own.
            String[] values = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
            int[] numbers = new int[6];
            for (int i = 0; i < numbers.length; i++) {
                // A page with fewer than seven parts, or a non-number among the first six, throws
                // here or at values[6]. The catch turns that into the empty status.
                numbers[i] = Integer.parseInt(values[i].trim());
            }
            return new StreamStatus(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                    values[6].trim());
        }
        catch (Exception e) {
            return StreamStatus.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamStatus status) {
        callback.onStatus(status);
    }
}
