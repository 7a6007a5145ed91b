/*
 * Writes one BinaryPath either into the shared in-memory cache map or into a file under the
 * working directory, keeping a combined cache-size counter in step with every entry it adds or
 * removes. The constructor first reconciles existing state: appending moves a cached entry out to
 * the file, and a non-append write with removeBeforeWrite clears both the entry and the file.
 * Memory buffering happens only for non-append writes with a positive cacheEntrySizeLimit;
 * MyChunkOutputStream then decides per chunk whether data fits in the cache or spills to a file.
 * flush is a no-op, so buffered data is stored only through chunk handling and close.
 */
package com.velnonex.ibis.server.datafacade.binarystore.local;

import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.io.ChunkOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class CachingOutputStream extends OutputStream {

    private static final IBISTracer Tracer = IBISTracer.getTracer(CachingOutputStream.class);

    private final Map<BinaryPath, CacheBinaryData> binaryCache;

    private final LocalBinaryStoreCachesSize localStoresCacheSize;

    /**
     * Per-entry limit in bytes and the chunk size of MyChunkOutputStream; zero or less sends every
     * write straight to the file.
     */
    private final long cacheEntrySizeLimit;

    private final File workingDirectory;

    /**
     * When true, data placed in the cache is also written to the file, so the file mirrors the
     * cache entry.
     */
    private final boolean alwaysWriteFile;

    private final BinaryPath binaryPath;

    private final File binaryFile;

    private final OutputStream outputStream;

    public CachingOutputStream(
            Map<BinaryPath, CacheBinaryData> binaryCache,
            LocalBinaryStoreCachesSize localStoresCacheSize,
            long cacheEntrySizeLimit,
            File workingDirectory,
            BinaryPath binaryPath,
            boolean append,
            boolean removeBeforeWrite,
            boolean alwaysWriteFile) throws IOException {

        this.binaryCache = binaryCache;
        this.localStoresCacheSize = localStoresCacheSize;
        this.cacheEntrySizeLimit = cacheEntrySizeLimit;
        this.workingDirectory = workingDirectory;
        this.binaryFile = new File(workingDirectory, binaryPath.getStringPath());
        this.binaryPath = binaryPath;
        this.alwaysWriteFile = alwaysWriteFile;

        if (append) {
            moveEntryFromCacheToFileIfSet();
        } else if (removeBeforeWrite) {
            removeCacheEntryAndFile();
        }

        // Appends always use the file: any cached entry has just been moved there, and the file
        // stream is opened in append mode. A limit of 0 also takes the file branch.
        if (cacheEntrySizeLimit > 0 && !append) {
            // initialize memory streams; we'll only write file data if
            //   required (e.g. when data becomes too large)
            outputStream = new MyChunkOutputStream();
        } else {
            // always write file data instantly
            outputStream = createFileOutputStream(append);
        }
    }

    /**
     * The cached bytes are written with append false, replacing the file's contents, before the
     * append stream reopens it. The entry is removed and its length subtracted only after the
     * write succeeds, so a failed write throws and leaves the cache entry in place.
     */
    private void moveEntryFromCacheToFileIfSet() throws IOException {
        CacheBinaryData cacheBinaryData = binaryCache.get(this.binaryPath);
        if (cacheBinaryData != null) {
            OutputStream outputStream = null;
            try {
                outputStream = createFileOutputStream(false);
                outputStream.write(cacheBinaryData.getData());
            } finally {
                IOUtils.closeQuietly(outputStream);
            }
            CacheBinaryData removedValue = binaryCache.remove(this.binaryPath);
            subtractFromLocalStoresCacheSize(removedValue);
        }
    }

    /**
     * A failed delete is only logged, and only when the file still exists afterwards; a missing
     * file is not treated as an error.
     */
    private void removeCacheEntryAndFile() {
        CacheBinaryData removedValue = binaryCache.remove(this.binaryPath);
        subtractFromLocalStoresCacheSize(removedValue);
        boolean deleted = this.binaryFile.delete();
        if (!deleted && this.binaryFile.isFile() && Tracer.isDebugEnabled()) {
            Tracer.debug("[workDir=" + this.workingDirectory.getName() + "] CachingOutputStream: could not remove file before write: " + this.binaryFile.getAbsolutePath());
        }
    }

    private void addToLocalStoresCacheSize(CacheBinaryData cacheBinaryData) {
        if (cacheBinaryData != null) {
            this.localStoresCacheSize.addToCombinedSizeOfCaches(cacheBinaryData.getLength());
        }
    }

    /**
     * Accepts null because Map.remove and Map.put return null when there was no previous entry.
     */
    private void subtractFromLocalStoresCacheSize(CacheBinaryData cacheBinaryData) {
        if (cacheBinaryData != null) {
            this.localStoresCacheSize.addToCombinedSizeOfCaches(-cacheBinaryData.getLength());
        }
    }

    @Override
    public void write(int b) throws IOException {
        this.outputStream.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        this.outputStream.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        this.outputStream.write(b, off, len);
    }

    /**
     * Not forwarded to the inner stream; buffered data is stored through chunk handling and close
     * instead.
     */
    @Override
    public void flush() throws IOException {
        // do nothing, see close()
    }

    @Override
    public void close() throws IOException {
        this.outputStream.close();
    }

    /**
     * Creates missing parent directories before opening the locked file stream.
     */
    private BinaryStoreFileOutputStream createFileOutputStream(boolean append) throws IOException {
        if (!this.binaryFile.getParentFile().isDirectory()) {
            this.binaryFile.getParentFile().mkdirs();
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("[workDir=" + this.workingDirectory.getName() + "] CachingOutputStream: Using FileOutputStream " + this.binaryFile.getAbsolutePath() + (append ? " (data will be appended)" : ""));
        }
        return new BinaryStoreFileOutputStream(this.binaryFile, append, this.binaryPath);
    }

    private class MyChunkOutputStream extends ChunkOutputStream {

        /**
         * Null until the first chunk goes to the file; once set, every later chunk is appended to
         * it instead of the cache.
         */
        private FileOutputStream binaryFileOutputStream;

        public MyChunkOutputStream() {
            super((int)CachingOutputStream.this.cacheEntrySizeLimit);
        }

        @Override
        protected void storeChunk(byte[] bytes) throws IOException {
            if (this.binaryFileOutputStream != null) {
                // file output stream exists, append to it
                this.binaryFileOutputStream.write(bytes);
            } else {
                // Spills to file when size() reaches the per-entry limit, or when adding it would
                // push the combined caches past their maximum: with 900 bytes cached overall, a
                // 1000-byte maximum and size() of 200, 900 + 200 = 1100 exceeds 1000, so the file
                // is used.
                if (size() >= CachingOutputStream.this.cacheEntrySizeLimit ||
                        CachingOutputStream.this.localStoresCacheSize.getCombinedSizeOfCaches() + size() > CachingOutputStream.this.localStoresCacheSize.getMaxCombinedSizeOfCaches()) {
                    // size of the chunk (or the resulting caches) is too large for writing to memory, store in file instead
                    if (Tracer.isInfoEnabled()) {
                        if (size() >= CachingOutputStream.this.cacheEntrySizeLimit) {
                            Tracer.info("[workDir=" + CachingOutputStream.this.workingDirectory.getName() + "] CachingOutputStream: storing data in file (chunk is too large)");
                        } else {
                            Tracer.info("[workDir=" + CachingOutputStream.this.workingDirectory.getName() + "] CachingOutputStream: storing data in file (maximum cache size of " +
                                    CachingOutputStream.this.localStoresCacheSize.getMaxCombinedSizeOfCaches() + " bytes has been reached)");
                        }
                    }
                    // The file is opened without append, so its contents start with this chunk.
                    this.binaryFileOutputStream = createFileOutputStream(false);
                    this.binaryFileOutputStream.write(bytes);
                } else {
                    // store in cache
                    addCacheEntry(bytes);
                    // With alwaysWriteFile, the file stream opened here makes any later chunks
                    // skip the cache and go to the file only.
                    if (CachingOutputStream.this.alwaysWriteFile) {
                        // also write to file
                        this.binaryFileOutputStream = createFileOutputStream(false);
                        this.binaryFileOutputStream.write(bytes);
                    }
                }
            }
        }

        @Override
        public void close() throws IOException {
            if (!this.closed) {
                // An empty buffer at close stores a zero-length cache entry, so CachingInputStream
                // finds an entry for the path instead of falling back to the file.
                if (getBuffer().isEmpty()) {
                    // no buffered data left: store the (empty) buffer content as cache entry
                    addCacheEntry(getBuffer().toByteArray());
                    if (CachingOutputStream.this.alwaysWriteFile) {
                        // also write to file
                        this.binaryFileOutputStream = createFileOutputStream(false);
                        this.binaryFileOutputStream.write(getBuffer().toByteArray());
                    }
                }
            }
            super.close();
            // The file stream is closed last, after super.close, and quietly, so a close failure
            // here is not reported to the caller.
            IOUtils.closeQuietly(binaryFileOutputStream);
        }

        /**
         * The new length is added before the put and the replaced entry's length is subtracted
         * after it, so the counter changes by the difference: replacing a 300-byte entry with 500
         * bytes raises it by 200.
         */
        private void addCacheEntry(byte[] bytes) {
            CacheBinaryData cacheBinaryData = new CacheBinaryData(bytes, System.currentTimeMillis());
            addToLocalStoresCacheSize(cacheBinaryData);
            CacheBinaryData previousValue = CachingOutputStream.this.binaryCache.put(CachingOutputStream.this.binaryPath, cacheBinaryData);
            subtractFromLocalStoresCacheSize(previousValue);
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("[workDir=" + CachingOutputStream.this.workingDirectory.getName() + "] CachingOutputStream: Created cache entry " + CachingOutputStream.this.binaryPath + "; length: " + cacheBinaryData.getLength());
            }
        }
    }

}
