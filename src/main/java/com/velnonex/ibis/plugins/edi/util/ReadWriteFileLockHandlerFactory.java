package com.velnonex.ibis.plugins.edi.util;

/**
 * Factory for creating singleton instance of the {@link ReadWriteFileLockHandler}
 *
 */
public class ReadWriteFileLockHandlerFactory {

    private static ReadWriteFileLockHandler fLockHandler = null;

    public static ReadWriteFileLockHandler getInstance() {

        // This is created lazily without synchronization. Any extra instance still shares the
        // static lock.
        if(fLockHandler == null) {
            fLockHandler = new ReadWriteFileLockHandler();
        }

        return fLockHandler;
    }

}
