/*
 * Supplies a read stream for a BinaryPath, served from the shared in-memory cache map when an
 * entry exists and otherwise from the file under the working directory. The two static factories
 * differ in how a missing binary is reported: create lets FileInputStream throw
 * FileNotFoundException, while createIfEntryExists returns an empty Optional. Once built, every
 * InputStream method forwards to the chosen source, so read position, mark support and close
 * behaviour are those of that source.
 */
package com.velnonex.ibis.server.datafacade.binarystore.local;

import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.InputStreamWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;

/**
 * An {@link InputStream} that is initialized either from a cache entry
 * or a file.
 */
public class CachingInputStream extends InputStream implements InputStreamWrapper {

    private static final IBISTracer Tracer = IBISTracer.getTracer(CachingInputStream.class);

    /**
     * Either a FastByteArrayInputStream over cached bytes or a FileInputStream, fixed at
     * construction.
     */
    private final InputStream inputStream;

    private CachingInputStream(final InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public static CachingInputStream create(Map<BinaryPath, CacheBinaryData> binaryCache, File workingDirectory, BinaryPath binaryPath) throws IOException {
        CachingInputStream cachingInputStream;
        // The cache is checked first, so a cached entry wins over any file at the same path.
        CacheBinaryData cacheBinaryData = binaryCache.get(binaryPath);
        if (cacheBinaryData != null) {
            cachingInputStream = createFromCacheBinaryData(cacheBinaryData, binaryPath);
        } else {
            File file = new File(workingDirectory, binaryPath.getStringPath());
            cachingInputStream = createFromFile(file, binaryPath);
        }
        return cachingInputStream;
    }

    /**
     * Never throws: the isFile check skips directories and absent paths, and the caught
     * FileNotFoundException covers a file that disappears between the check and the open.
     */
    public static Optional<CachingInputStream> createIfEntryExists(Map<BinaryPath, CacheBinaryData> binaryCache, File workingDirectory, BinaryPath binaryPath) {
        CacheBinaryData cacheBinaryData = binaryCache.get(binaryPath);
        if (cacheBinaryData != null) {
            return Optional.of(createFromCacheBinaryData(cacheBinaryData, binaryPath));
        } else {
            Optional<CachingInputStream> returnValue = Optional.empty();
            File file = new File(workingDirectory, binaryPath.getStringPath());
            if (file.isFile()) {
                try {
                    InputStream inputStream = new FileInputStream(file);
                    returnValue = Optional.of(new CachingInputStream(inputStream));
                } catch (FileNotFoundException e) {
                    // ignore, will return Optional.empty()
                }
            }
            return returnValue;
        }
    }

    private static CachingInputStream createFromCacheBinaryData(CacheBinaryData cacheBinaryData, BinaryPath binaryPath) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("init CachingInputStream from cached data; path: " + binaryPath.getStringPath() + "; length: " + cacheBinaryData.getLength());
        }
        // No file access happens on this path; the debug line reports the cached length instead.
        InputStream inputStream = new FastByteArrayInputStream(cacheBinaryData.getData());
        return new CachingInputStream(inputStream);
    }

    private static CachingInputStream createFromFile(File file, BinaryPath binaryPath) throws FileNotFoundException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("init CachingInputStream from file; path: " + binaryPath.getStringPath());
        }
        return new CachingInputStream(new FileInputStream(file));
    }

    @Override
    public int read() throws IOException {
        return this.inputStream.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return this.inputStream.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return this.inputStream.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return this.inputStream.skip(n);
    }

    @Override
    public int available() throws IOException {
        return this.inputStream.available();
    }

    @Override
    public void close() throws IOException {
        this.inputStream.close();
    }

    @Override
    public void mark(int readlimit) {
        this.inputStream.mark(readlimit);
    }

    @Override
    public void reset() throws IOException {
        this.inputStream.reset();
    }

    /**
     * Reports the source's answer; FileInputStream returns false, so mark and reset are only
     * usable when the stream is backed by cached bytes and that stream supports them.
     */
    @Override
    public boolean markSupported() {
        return this.inputStream.markSupported();
    }

    /**
     * Exposes the underlying source for callers that need the concrete stream rather than this
     * delegating wrapper.
     */
    @Override
    public InputStream getWrappedInputStream() {
        return this.inputStream;
    }

}
