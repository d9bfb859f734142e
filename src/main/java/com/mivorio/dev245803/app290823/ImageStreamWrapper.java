/*
 * Passes reads through; skip loops until n bytes are gone or the stream ends.
 */
package com.mivorio.dev245803.app290823;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Makes skip() skip the full count on network streams, as BitmapFactory expects. */
final class ImageStreamWrapper extends FilterInputStream {
    ImageStreamWrapper(InputStream in) {
        super(in);
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        while (skipped < n) {
            long step = in.skip(n - skipped);
            // A skip of 0 is not taken as the end: one byte is read instead, and only a read of -1
            // stops the loop short.
            if (step == 0) {
                if (in.read() < 0) break;
                step = 1;
            }
            skipped += step;
        }
        return skipped;
    }
}
