/*
 * Exposes the body of one MIME part as an InputStream by reading lines from a BufferedReader until
 * the next boundary line. Lines are joined back with CRLF between them. After the part ends,
 * isMultipartFinished tells the caller whether that was the closing boundary or end of input.
 */
package com.velnonex.ibis.plugins.rosettanet;

import com.velnonex.ibis.utils.mime.MIMEUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * Internal utility Class.
 */
class RosettaNetPartInputStream extends InputStream {

    private final BufferedReader reader;
    private final String boundary;

    /* The buffer. */
    private byte[] buf;
    /* The position within the buffer to the next read byte. */
    private int pos;

    private boolean finished;
    private boolean multipartFinished;

    /**
     * Reads the first line at once, so a part that is empty, or that starts at a boundary or end
     * of input, returns -1 on the first read.
     */
    public RosettaNetPartInputStream(BufferedReader reader, String boundary) throws IOException {
        this.reader = reader;
        this.boundary = boundary;
        if (fillBuffer() == -1) {
            finished = true;
        }
    }

    @Override
    public int read() throws IOException {
        if (finished) {
            return -1;
        }
        if (pos >= buf.length) {
            int size = fillBuffer();
            if (size == -1) {
                finished = true;
                return -1;
            }
        }
        // Masks to 0..255 so negative bytes are not taken for end of stream.
        return buf[pos++] & 0xFF;
    }

    private int fillBuffer() throws IOException {
        String line = reader.readLine();
        if (line == null) {
            multipartFinished = true;
            return -1;
        } else if (line.startsWith("--" + boundary)) {
            if (line.equals("--" + boundary + "--")) {
                multipartFinished = true;
            }
            return -1;
        }
        // Reconstruct the read line. 
        // Do not add CRLF to first line!
        if (buf != null) {
            line = MIMEUtils.CRLF + line;
        }
        buf = line.getBytes();
        pos = 0;
        return buf.length;
    }

    public boolean isMultipartFinished() {
        return multipartFinished;
    }
}
