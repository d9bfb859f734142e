/*
 * Runs TrackInfo.read on the first descriptor passed to execute and hands its result, which may be
 * null, to the callback once the task completes.
 */
package com.mivorio.dev245803.app290823;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the artist, album and year tags of a bundled asset, then closes its descriptor; null when
 * it cannot.
 */
final class AssetFileLoadTask extends TrackInfoAsyncTask<AssetFileDescriptor, TrackInfo> {
    private final InfoCallback callback;

    AssetFileLoadTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any others passed are ignored.
        return TrackInfo.read(files[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onInfoLoaded(info);
    }
}
