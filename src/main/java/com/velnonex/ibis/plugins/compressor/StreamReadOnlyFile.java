/*
 * Holds the whole stream in memory as one byte array, which the TrueZIP superclass then serves for
 * random-access reads; memory use therefore grows with the size of the archive.
 */
package com.velnonex.ibis.plugins.compressor;

import de.schlichtherle.truezip.rof.ByteArrayReadOnlyFile;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * A read only file over the whole content of a stream, so that a ZIP archive that comes as a
 * stream can be read with random access. The stream is read to its end (and not closed) on
 * construction.
 */
public class StreamReadOnlyFile extends ByteArrayReadOnlyFile {

    public StreamReadOnlyFile(InputStream inputStream) throws IOException {
        super(IOUtils.toByteArray(inputStream));
    }
}
