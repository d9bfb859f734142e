/*
 * Runs TrackInfo.read for one URL on a worker thread and hands the result, which may be null, to
 * its InfoCallback on the main thread.
 */
package com.mivorio.dev245803.app290823;

/** Reads the artist, album and year tags of the audio file at a URL; null when it cannot. */
final class UriLoadTask extends TrackInfoAsyncTask<String, TrackInfo> {
    private final InfoCallback callback;

    UriLoadTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Only the first argument is read, so execute must be given at least one URL.
        return TrackInfo.read(uris[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onInfoLoaded(info);
    }
}
