/*
 * Reads an audio file's artist, album and year tags once through MediaMetadataRetriever and keeps
 * them as immutable strings. read chooses the data source from the argument's runtime type and
 * builds the object while the retriever is open. It always releases the retriever, and closes an
 * asset descriptor too, whether or not the read succeeded.
 */
package com.mivorio.dev245803.app290823;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** The artist, album and year tags of an audio file; each is null when the file has none. */
final class TrackInfo {
    private final String artist;
    private final String album;
    private final String year;

    private TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /**
     * The tags of a bundled asset (an AssetFileDescriptor, closed afterwards) or of the file at a
     * URL (a String); null when the file cannot be read.
     */
    static TrackInfo read(Object file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (file instanceof AssetFileDescriptor) {
                AssetFileDescriptor asset = (AssetFileDescriptor) file;
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            }
            else {
                // Any argument that is not an AssetFileDescriptor is cast to String; another type
                // throws ClassCastException, which the catch turns into null. The empty map sends
                // no extra request headers.
                retriever.setDataSource((String) file, new HashMap<String, String>());
            }
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            // The retriever is released before the descriptor is closed, so it stops reading
            // before the file goes away; an IOException from close is swallowed and the return
            // value stands.
            try {
                retriever.release();
                if (file instanceof AssetFileDescriptor) {
                    ((AssetFileDescriptor) file).close();
                }
            }
            catch (IOException e) {
                // nothing is left to free
            }
        }
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
