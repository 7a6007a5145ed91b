/*
 * Passes writes through to the wrapped stream but ignores close, so callers that close it leave
 * the wrapped stream open.
 */
package com.velnonex.ibis.utils.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class NonClosingOutputStream extends FilterOutputStream {

    public NonClosingOutputStream(OutputStream os) {
        super(os);
    }

    public OutputStream getWrappedOutputStream() {
        return this.out;
    }

    @Override
    public void close() throws IOException {
        // do nothing
    }

}
