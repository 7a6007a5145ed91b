/*
 * Does the replacement in a single-byte read loop. A look-ahead window of search.length bytes is
 * filled from the wrapped stream and compared with the search bytes. On a match it is emptied in
 * favour of the replacement bytes; otherwise it is shifted by one to hand out its first byte. The
 * bulk read and available are built on that loop and its counters, so they must stay in step with
 * it.
 */
package com.velnonex.ibis.plugins.datastreammodifier;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the wrapped stream and replaces every occurrence of a byte sequence by another one (which
 * may be empty). Matches do not overlap: after a match, searching goes on behind it. An empty
 * search sequence leaves the stream unchanged.
 */
public class SearchAndReplaceInputStream extends InputStream {

    private final InputStream in;
    private final byte[] search;
    private final byte[] replace;
    /** bytes read ahead from the wrapped stream, at most search.length */
    private final byte[] window;
    /**
     * Number of valid bytes at the front of window.
     */
    private int windowCount;
    /** position in replace of the next byte to hand out, replace.length when none is pending */
    private int replacePos;
    /**
     * Set once the wrapped stream returned -1; after that the window is no longer refilled and
     * only drains.
     */
    private boolean eof;

    public SearchAndReplaceInputStream(InputStream in, byte[] search, byte[] replace) {
        this.in = in;
        this.search = search == null ? new byte[0] : search;
        this.replace = replace == null ? new byte[0] : replace;
        this.window = new byte[this.search.length];
        this.replacePos = this.replace.length;
    }

    @Override
    public int read() throws IOException {
        if (search.length == 0) {
            return in.read();
        }
        while (true) {
            if (replacePos < replace.length) {
                return replace[replacePos++] & 0xFF;
            }
            // Refills so a full comparison is possible; near the end the window may stay shorter
            // than search and then can never match.
            while (!eof && windowCount < window.length) {
                int b = in.read();
                if (b < 0) {
                    eof = true;
                } else {
                    window[windowCount++] = (byte) b;
                }
            }
            if (windowCount == 0) {
                return -1;
            }
            // Example: search "ab", replace "x", input "aab". Window "aa" fails and 'a' is
            // returned; the window refills to "ab", matches, and 'x' follows.
            if (windowCount == search.length && matches()) {
                windowCount = 0;
                replacePos = 0;
                continue;
            }
            int first = window[0] & 0xFF;
            // Shifts the window left by one; at most search.length - 1 bytes move per returned
            // byte.
            System.arraycopy(window, 1, window, 0, --windowCount);
            return first;
        }
    }

    private boolean matches() {
        for (int i = 0; i < search.length; i++) {
            if (window[i] != search[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (search.length == 0) {
            return in.read(b, off, len);
        }
        if (len == 0) {
            return 0;
        }
        int n = 0;
        while (n < len) {
            int c = read();
            if (c < 0) {
                return n == 0 ? -1 : n;
            }
            b[off + n++] = (byte) c;
            // Stops early rather than block when neither the bytes held here nor the wrapped
            // stream's available promise more data; at least one byte is always returned.
            if (available() == 0 && in.available() <= 0) {
                break;
            }
        }
        return n;
    }

    @Override
    public int available() throws IOException {
        // Counts only the bytes held here: pending replacement bytes plus the window contents.
        return search.length == 0 ? in.available() : (replace.length - replacePos) + windowCount;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
