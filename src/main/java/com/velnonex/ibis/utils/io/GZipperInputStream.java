/*
 * Turns an uncompressed source into gzip-compressed bytes, produced while they are read. Each
 * refill reads up to 2048 raw bytes and feeds them to a GZIPOutputStream that writes into a
 * ShortByteArrayOutputStream. Whatever compressed bytes have collected there become the new read
 * buffer. At the end of the source the GZIPOutputStream is closed, which emits the remaining
 * compressed data and the trailer.
 */
package com.velnonex.ibis.utils.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class GZipperInputStream extends InputStream {

    private final InputStream is;
    private GZIPOutputStream gzipOutput;
    private ShortByteArrayOutputStream shortOS;
    
    private static final int BUFFER_SIZE = 2048;

    /**
     * Starts empty so the first read triggers a refill; set to null at the end, after which read
     * returns -1.
     */
    private byte[] buf = new byte[0];

    private int pos;

    public GZipperInputStream(InputStream is) {
        this.is = is;
        try {
            shortOS = new ShortByteArrayOutputStream();
            // GZIPOutputStream writes the gzip header into shortOS during construction, so the
            // first fetched buffer begins with it.
            gzipOutput = new GZIPOutputStream(shortOS);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public int read() throws IOException {
        // have a look into the buffer
        // if buffer empty: refill it
        // if still empty -1
        // else return first byte
        if (buf == null)
            return -1;
        if (pos == buf.length) {
            int read = fillBuffer();
            // fillBuffer returns -1 only when the source is exhausted and closing the compressor
            // added no more bytes.
            if ((read == -1) || (read == 0)) {
                buf = null;
                return -1;
            }
            pos = 0;
        } 
        
        return buf[pos++] & 0xFF;
    }

    private int fillBuffer() throws IOException {
        do {
            byte[] rawData = new byte[BUFFER_SIZE];
            int read = is.read(rawData);
            if (read == -1) {
                //end of origin InputStream
                gzipOutput.close();
                buf = shortOS.fetchBuffer();
                break;
            } else {
                gzipOutput.write(rawData, 0, read);
                buf = shortOS.fetchBuffer();
            }
        } while(buf.length == 0);
        if (buf.length == 0) return -1;
        return buf.length;
    }

    public void close() throws IOException {
        gzipOutput.close();
        is.close();
    }

    public static class ShortByteArrayOutputStream extends OutputStream {

        private byte[] myBuf = new byte[8192];
        private int myPos;

        public void write(int b) throws IOException {
            if (myPos == myBuf.length) {
                // Doubles capacity when full, e.g. 8192 to 16384 bytes.
                byte[] tmp = new byte[myBuf.length * 2];
                System.arraycopy(myBuf, 0, tmp, 0, myPos);
                myBuf = tmp;
            }
            myBuf[myPos++] = (byte) b;
        }

        /**
         * Returns a copy of everything written since the last fetch and restarts at position 0,
         * keeping the grown array.
         */
        public byte[] fetchBuffer() {
            byte[] ret = new byte[myPos];
            System.arraycopy(myBuf, 0, ret, 0, myPos);
            myPos = 0;
            return ret;
        }

    }
}
