// Stand-in for JAI's TIFF codec (com.sun.media.jai.codec), which no package registry serves; it hands on to the JDK's ImageIO TIFF plugin:
// a seekable stream over a file.
package com.sun.media.jai.codec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

public class FileSeekableStream extends SeekableStream {
    private final RandomAccessFile file;

    public FileSeekableStream(File file) throws IOException {
        this.file = new RandomAccessFile(file, "r");
    }

    @Override
    public int read() throws IOException { return file.read(); }

    @Override
    public int read(byte[] b, int off, int len) throws IOException { return file.read(b, off, len); }

    @Override
    public void close() throws IOException { file.close(); }

    @Override
    ImageInputStream imageInputStream() throws IOException {
        // The rewind means a decoder made from this stream reads from byte 0 whatever earlier
        // reads left, and the decoder's stream then moves the same file pointer as this one.
        file.seek(0);
        return new FileImageInputStream(file);
    }
}
