package com.velnonex.ibis.plugins.edi.util;

import com.velnonex.ibis.utils.xml.Validator;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.validation.Schema;

import org.xml.sax.SAXException;

/**
 * Utility handler that compiles XML schemas for the EDI utilities under a shared lock.
 */
public class ReadWriteFileLockHandler {

    /**
     * The lock is static, so schema compilation is serialized across all handler instances.
     */
    private static ReentrantLock REENTRANT_LOCK = new ReentrantLock();

    public Schema compileSchema(List<InputStream> is) throws SAXException {

        REENTRANT_LOCK.lock();
        // Unlocking in finally releases the lock even when compilation throws.
        try {

            return Validator.compileW3CXMLSchema(is).getSchema();

        } finally {
            REENTRANT_LOCK.unlock();
        }

    }

}
