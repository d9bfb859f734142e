/*
 * Drops leading byte-order-mark and whitespace bytes on the first read of either kind, then passes
 * every byte through unchanged.
 */
package com.mivorio.dev245803.app290823;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Drops a UTF-8 byte order mark and any whitespace before the document's first byte, which the XML
 * parser would reject before an XML declaration; the parser itself detects the encoding.
 */
final class EncodingDetectingStream extends FilterInputStream {
    private boolean started;

    EncodingDetectingStream(InputStream in) {
        // The one-byte pushback returns the first kept byte after it was read for testing.
        super(new PushbackInputStream(in, 1));
    }

    private void skipLeading() throws IOException {
        if (started) return;
        started = true;
        int b;
        do {
            b = in.read();
        } while (b == 0xEF || b == 0xBB || b == 0xBF || (b >= 0 && Character.isWhitespace(b)));
        if (b >= 0) ((PushbackInputStream) in).unread(b);
    }

    @Override
    public int read() throws IOException {
        skipLeading();
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        skipLeading();
        return in.read(b, off, len);
    }
}
