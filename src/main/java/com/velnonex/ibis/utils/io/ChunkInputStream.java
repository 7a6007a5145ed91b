/*
 * Base for input streams whose data arrives in byte-array chunks from readChunk. Reads are served
 * from the current chunk, and a new one is pulled when it is used up. An empty chunk marks the
 * end; bufferIndex then becomes -1, and every later read returns -1 without calling readChunk
 * again. close only sets a flag that makes later reads and skips throw IOException.
 */
package com.velnonex.ibis.utils.io;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.io.InputStream;

public abstract class ChunkInputStream extends InputStream {
    private static final IBISTracer Tracer = IBISTracer.getTracer(ChunkInputStream.class);

    protected boolean closed;
    protected byte[] buffer;
    /**
     * Index of the next unread byte in buffer; -1 marks end of stream.
     */
    protected int bufferIndex;
    
    @Override
    public int read() throws IOException {
        throwExceptionIfClosed();
        if (bufferIndex == -1) return endOfStream();
        if (buffer == null || bufferIndex >= buffer.length) {
            fillBuffer();
            // The recursive call either reads from the new chunk or returns -1 if fillBuffer
            // reached the end.
            return read();
        }
        return buffer[bufferIndex++] & 0xFF;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        throwExceptionIfClosed();
        if (bufferIndex == -1) return endOfStream();
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }

        int bytesRead = 0;
        while (len > 0) {
            if (buffer == null || bufferIndex >= buffer.length) {
                fillBuffer();
                // End reached mid-request: bytes already copied are returned as a short count, and
                // -1 only if none were.
                if (bufferIndex == -1) return bytesRead > 0 ? bytesRead : -1;
            }

            int length = Math.min(len, buffer.length - bufferIndex);
            System.arraycopy(buffer, bufferIndex, b, off, length);
            off += length;
            len -= length;
            bytesRead += length;
            bufferIndex += length;
        }

        return bytesRead;
    }

    @Override
    public long skip(long n) throws IOException {
        throwExceptionIfClosed();
        // InputStream.skip discards data by calling read(byte[], int, int), so skipping pulls
        // chunks the same way reading does.
        return super.skip(n);
    }

    private void fillBuffer() throws IOException {
        byte[] chunk = readChunk();
        // Only a zero-length chunk ends the stream; endOfStream also drops the old buffer.
        if (chunk.length == 0) endOfStream();
        else {
            buffer = chunk;
            bufferIndex = 0;
        }
    }

    private int endOfStream() {
        buffer = null;
        bufferIndex = -1;
        return -1;
    }

    protected abstract byte[] readChunk() throws IOException;

    @Override
    public void close() throws IOException {
        if (closed) {
            Tracer.debug("Stream already closed.");
            return;
        }
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
    
    private void throwExceptionIfClosed() throws IOException {
        if (isClosed()) throw new IOException("Stream already closed.");
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "closed=" + closed +
                "}";
    }

}
