/*
 * Runs a download in three calls. openConnection connects a GET with the given timeouts and
 * headers, and hasContentType checks the reply's media type. download then streams the body to a
 * file while reporting progress and honouring cancellation.
 */
package com.mivorio.dev245803.app290823;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * The HTTP steps of FileDownloader.
 */
final class DownloadHelper {
    /** Opens and connects a GET; accept and userAgent are sent when not null. */
    static HttpURLConnection openConnection(String url, String accept, String userAgent,
            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null) connection.setRequestProperty("Accept", accept);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        // Connects here, so the caller can read headers such as the content type before any body
        // is read.
        connection.connect();
        return connection;
    }

    /** True when the answer's content type, without its parameters, is one of types. */
    static boolean hasContentType(HttpURLConnection connection, Collection types) {
        String type = connection.getContentType();
        if (type == null) return false;
        int end = type.indexOf(';');
        // Parameters are cut off before comparing, so "audio/mpeg; charset=x" compares as
        // "audio/mpeg", case-insensitively; types must hold Strings.
        type = (end < 0 ? type : type.substring(0, end)).trim();
        for (Object each : types) {
            if (type.equalsIgnoreCase((String) each)) return true;
        }
        return false;
    }

    /**
     * Copies the answer's body to file through file.part, which replaces file only when the body
     * is complete; an error or the task's cancel removes it. Progress goes to the task per chunk.
     */
    static void download(HttpURLConnection connection, File file, DownloadTask task) throws IOException {
        File temp = new File(file.getPath() + ".part");
        // getContentLength gives -1 when the reply has no length, and that -1 is passed on to the
        // progress reports as the total.
        long total = connection.getContentLength();
        long done = 0;
        boolean complete = false;
        InputStream in = connection.getInputStream();
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[65536];
                int count;
                // Cancellation is checked before each read, so a cancel stops the copy within one
                // chunk of up to 64 KiB.
                while (!task.cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    task.reportProgress(done, total);
                }
            } finally {
                out.close();
            }
            // Set only after the output closed without error; an exception or a cancel leaves it
            // false, so the finally block deletes the partial file.
            complete = !task.cancelled;
        } finally {
            in.close();
            connection.disconnect();
            if (!complete) temp.delete();
        }
        if (complete && !temp.renameTo(file)) throw new IOException("Could not write " + file);
    }
}
