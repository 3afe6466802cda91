/*
 * Wraps a stream so that skips first use up a count of prefix bytes without touching the source,
 * while reads always go straight to the source. Only once the count reaches zero do skips reach
 * the source. The count is not reduced by reads.
 */
package com.valbeza.app;

import java.io.IOException;
import java.io.InputStream;

final class SkippedPrefixInputStream extends InputStream {
    public final InputStream source;
    /**
     * Prefix bytes still to be skipped; only skip lowers it.
     */
    public long remaining;

    public SkippedPrefixInputStream(long remaining, InputStream source) {
        this.source = source;
        this.remaining = remaining;
    }

    @Override
    public final int available() throws IOException {
        long count = remaining + source.available();
        // When the prefix plus the source's count exceeds the int range, 0 is reported rather than
        // a wrapped negative value.
        if (count > Integer.MAX_VALUE) return 0;
        return (int) count;
    }

    @Override
    public final void close() throws IOException {
        source.close();
    }

    @Override
    public final int read() throws IOException {
        return source.read();
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        return source.read(buffer, offset, length);
    }

    @Override
    public final long skip(long length) throws IOException {
        if (length <= 0) return 0;
        if (remaining == 0) return source.skip(length);
        // Skips are counted against the remaining prefix without touching the source.
        var skipped = Math.min(length, Math.min(remaining, Integer.MAX_VALUE));
        // For example, with 10 remaining, skip(25) returns 10 and leaves 0, so the next skip(25)
        // goes to the source.
        remaining -= skipped;
        return skipped;
    }
}
