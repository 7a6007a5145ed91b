/*
 * Writes binary-store files through FileOutputStream while holding a per-path lock from a
 * LockingStrategyForPathsWithNoThreadName around each write(byte[]) call, so writers of the same
 * BinaryPath using that strategy take turns.
 */
package com.velnonex.ibis.server.datafacade.binarystore.local;

import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStoreLockingStrategy;
import com.velnonex.ibis.server.datafacade.binarystore.LockingStrategyForPathsWithNoThreadName;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.Lock;

public class BinaryStoreFileOutputStream extends FileOutputStream {

    private static final IBISTracer Tracer = IBISTracer.getTracer(BinaryStoreFileOutputStream.class);

    private final BinaryStoreLockingStrategy lockingStrategy = new LockingStrategyForPathsWithNoThreadName();

    private final BinaryPath binaryPath;

    public BinaryStoreFileOutputStream(File file, boolean append, BinaryPath binaryPath) throws FileNotFoundException {
        super(file, append);

        this.binaryPath = binaryPath;
    }

    @Override
    public void write(byte[] b) throws IOException {

        // The lock is looked up from binaryPath on each call rather than held for the stream's
        // lifetime, and the finally block releases it even when the write fails.
        Lock lock = lockingStrategy.getLock(binaryPath);
        lock.lock();
        try {
            super.write(b);
        } catch(Exception e) {
            // The exception is logged and then rethrown unchanged, so callers still see the
            // original IOException.
            Tracer.warn("Exception in writing to the binary path", e);
            throw e;
        } finally {
            lock.unlock();
        }
    }
}
