/*
 * Parses the gzip member header itself to expose the stored file name, comment and modification
 * time, then decompresses through a GZIPInputStream. Every header byte taken from the source is
 * also written to bos. The GZIPInputStream is built over bos's contents and the remaining source
 * via MerginInputStream, so the header is parsed again there. readHeader must finish before gin is
 * created, because bos is complete only then.
 */
package com.velnonex.ibis.utils.io;

import com.velnonex.ibis.utils.FastByteArrayOutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;

public class GZIPInfoInputStream extends InputStream {
    public static final int GZIP_MAGIC = 0x8b1f;
    private static final int FTEXT = 1;
    private static final int FHCRC = 2;
    private static final int FEXTRA = 4;
    private static final int FNAME = 8;
    private static final int FCOMMENT = 16;

    private FastByteArrayOutputStream bos;
    private GZIPInputStream gin;
    private String fileName;
    private Date fileDate;
    private String comment;

    public GZIPInfoInputStream(InputStream is) throws IOException {
        bos = new FastByteArrayOutputStream(64);
        readHeader(is);
        gin = new GZIPInputStream(new MerginInputStream(bos.getInputStream(), is));
    }

    private void readHeader(InputStream in) throws IOException {

        // readUShort is little-endian, so leading bytes 0x1f then 0x8b read as 0x8b1f.
        if (readUShort(in) != GZIP_MAGIC) {
            throw new IOException("Not in GZIP format");
        }
        // Deflater.DEFLATED is 8, the deflate method code in the header.
        if (readUByte(in) != Deflater.DEFLATED) {
            throw new IOException("Unsupported compression method");
        }
        int flg = readUByte(in);
        byte[] mtime = new byte[4];
        // A single read may return fewer than 4 bytes, so reading repeats until the buffer is full.
        int res = 0;
        while (res < 4) {
            int n = in.read(mtime, res, 4 - res);
            if (n == -1) {
                throw new EOFException();
            }
            res += n;
        }
        if (res == 4) {
            // mtime is little-endian seconds since the epoch: bytes 0x10, 0x01, 0, 0 give 16 + 256
            // = 272 seconds, stored as a Date of 272000 ms.
            long time = 0;
            for (int i = 0; i < 4; i++) {
                int n = (mtime[i] & 0x000000FF) << 8 * i;
                time += n;
            }
            this.fileDate = new java.util.Date(time * 1000);
        }
        // the header bytes are replayed to the GZIPInputStream
        this.bos.write(mtime);
        //skip XFL & OS
        skipBytes(in, 2);
        // The extra field is a two-byte little-endian length and then that many bytes, skipped
        // here but recorded in bos.
        if ((flg & FEXTRA) == FEXTRA) {
            skipBytes(in, readUShort(in));
        }
        if ((flg & FNAME) == FNAME) {
            // The local bos shadows the field, so name bytes go to both: to the field through
            // readUByte, and to the local one to build the zero-terminated Latin-1 string without
            // its terminator.
            try (FastByteArrayOutputStream bos = new FastByteArrayOutputStream(32)) {
                while ((res = readUByte(in)) != 0) {
                    bos.write(res);
                }
                this.fileName = bos.toString("ISO-8859-1");
            }
        }
        if ((flg & FCOMMENT) == FCOMMENT) {
            try (FastByteArrayOutputStream bos = new FastByteArrayOutputStream(32)) {
                while ((res = readUByte(in)) != 0) {
                    bos.write(res);
                }
                this.comment = bos.toString("ISO-8859-1");
            }
        }
    }

    private int readUShort(InputStream in) throws IOException {
        int b = readUByte(in);
        return (readUByte(in) << 8) | b;
    }

    private int readUByte(InputStream in) throws IOException {
        int b = in.read();
        if (b == -1) {
            throw new EOFException();
        }
        // The byte is recorded before the range check, so bos holds every byte taken from the
        // source.
        this.bos.write(b);
        if (b < -1 || b > 255) {
            throw new IOException(in.getClass().getName()
                    + ".read() returned value out of range -1..255: " + b);
        }
        return b;
    }

    private byte[] tmpbuf = new byte[128];

    private void skipBytes(InputStream in, int n) throws IOException {
        while (n > 0) {
            // Reads at most 128 bytes per call and loops on short reads, e.g. skipping 300 bytes
            // takes at least three reads.
            int len = in.read(tmpbuf, 0, n < tmpbuf.length ? n : tmpbuf.length);
            if (len == -1) {
                throw new EOFException();
            }
            this.bos.write(tmpbuf, 0, len);
            n -= len;
        }
    }

    public Date getFileDate() {
        return this.fileDate;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getComment() {
        return this.comment;
    }

    @Override
    public int read() throws IOException {
        return this.gin.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return this.gin.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return this.gin.read(b, off, len);
    }

    /**
     * The name, comment and date stay available after close, since they were set in the
     * constructor.
     */
    @Override
    public void close() throws IOException {
        this.gin.close();
    }
}
