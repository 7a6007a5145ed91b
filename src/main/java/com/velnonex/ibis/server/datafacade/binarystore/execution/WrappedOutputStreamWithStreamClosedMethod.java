/*
 * A FilterOutputStream that writes arrays straight through in one call, instead of
 * FilterOutputStream's byte-at-a-time default, and runs streamClosed after the wrapped stream has
 * closed.
 */
package com.velnonex.ibis.server.datafacade.binarystore.execution;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes through to the wrapped stream and calls {@link #streamClosed()} once, after the wrapped
 * stream was closed successfully.
 */
public abstract class WrappedOutputStreamWithStreamClosedMethod extends FilterOutputStream {

    private boolean closed;

    public WrappedOutputStreamWithStreamClosedMethod(OutputStream out) {
        super(out);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // The flag is set first, so if out.close throws, streamClosed is skipped and later close
        // calls do nothing.
        closed = true;
        out.close();
        streamClosed();
    }

    /** called once the data written is complete */
    public abstract void streamClosed();
}
