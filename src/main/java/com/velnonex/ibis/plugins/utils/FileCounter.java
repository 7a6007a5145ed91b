package com.velnonex.ibis.plugins.utils;

import com.velnonex.ibis.plugins.IBISBaseConnector;
import com.velnonex.ibis.plugins.vfs.Wildcard;
import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.datafacade.cache.CacheConfigurations;
import com.velnonex.ibis.server.datafacade.cache.LockedCacheEntryUpdater;
import com.velnonex.ibis.server.io.IOFactory;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counter class
 * Provides the next file index for file names built from a wildcard.
 */
public class FileCounter {

    private static final IBISTracer Tracer = IBISTracer.getTracer(FileCounter.class);
    /**
     * Shared by every FileCounter in this JVM, so two instances using the same module or key name
     * also share one lock object.
     */
    private static final Hashtable<String, Object> fileLockList = new Hashtable<String, Object>();
    private static final String GET_NEXT = "getNext";

    private final String wildcard;

    /**
     * Creates a new FileCounter with the given wildcard.
     * @param wildcard the wildcard used by this counter.
     * @throws IllegalArgumentException in case of a missing wildcard.
     */
    public FileCounter(String wildcard) {
        // Rejects a wildcard that StringUtil reports as not set, so the other methods can use it
        // without a null check.
        if (StringUtil.isNotSet(wildcard)) {
            throw new IllegalArgumentException("Parameter 'wildcard' is null");
        }
        this.wildcard = wildcard;
    }

    /**
     * Entry point for all kinds of Connectors.
     * @param moduleName the moduleDirName that should be used as the module identifier
     * @return the unique module id
     */
    public long getNextFileIndexFromCNTFile(String moduleName) {
        // The wildcard must contain '*'; without one indexOf gives -1 and substring throws.
        // Example: "out*.xml" gives the counter file "out.xml.CNT".
        int indexWildcard = wildcard.indexOf("*");
        String tmpFile = wildcard.substring(0, indexWildcard)
                + wildcard.substring(indexWildcard + 1, wildcard.length())
                + ".CNT";
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Special handling for remote connector and cluster with wildcards --> moduleIDFileDirName="
                    + tmpFile);
        }

        // Names that differ only in case map to the same lock, see getFileLockObject.
        Object fileLockObject = this.getFileLockObject(moduleName);

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Before moduleId synchronize ... fileLockObject=" + moduleName);
        }
        long newId;
        // Read, increment and write run under one lock, so concurrent callers in this JVM never
        // get the same id from the same file.
        synchronized (fileLockObject) {
            long lastId = 0;
            try {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("After moduleId synchronize ... read Id from=" + tmpFile);
                }
                // A missing file counts as 0, so the first id handed out is 1.
                if (new File(tmpFile).exists()) {
                    String lastIdString = IBISFileHandler.readFileAsString(
                            tmpFile, ServerConfiguration.getServerEncoding());
                    lastId = Long.parseLong(lastIdString);
                }
            } catch (Exception ex) {
                Tracer.error("Invalid number format ...", ex);
                // Unreadable or non-numeric file content restarts the sequence at 1.
                lastId = 0;
            }

            // set new id and write it
            newId = lastId + 1;
            // to avoid the overflow
            if (Long.MAX_VALUE == newId) {
                // Ids therefore stay within 1 to Long.MAX_VALUE - 1; a stored Long.MAX_VALUE - 1
                // is followed by 1.
                newId = 1;
            }
            String newIdString = String.valueOf(newId);
            OutputStream out = null;
            try {
                // Write errors are traced at debug level only and are not rethrown; newId is
                // returned either way.
                out = IOFactory.createIoWorkflow().openOutputStream(tmpFile);
                IBISFileHandler.writeStringToStreamUTF8(out, newIdString);
            } catch (IOException ex) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getNextFileCounterFromModuleIdFile: ex caught", ex);
                }
            } finally {
                if (out != null) {
                    IBISBaseConnector.flushClose(out);
                }
            }
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getNextFileCounterFromModuleIdFile -> return newId=" + newId);
        }
        return newId;
    }

    /**
     *
     * @param cacheKeyName the unique name of the cache key
     * @param connector the connector to access the module directory(ies)
     * @param cacheManager the cache manager holding the counter cache
     * @return the next unique id
     */
    public long getNextFileIndex(String cacheKeyName, IFileListWildcard connector, CacheManager cacheManager) {

        // Callers with the same key in this JVM run the cache update one at a time.
        Object fileLockObject = this.getFileLockObject(cacheKeyName);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Before moduleId synchronize ... fileLockObject=" + cacheKeyName);
        }

        long newId;
        synchronized (fileLockObject) {
            newId = getNextFileIndexFromCache(new CacheKey(cacheKeyName), connector, cacheManager);
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getNextFileCounterFromModuleIdFile -> return newId=" + newId);
        }
        return newId;
    }

    /**
     * it calculates the next free file index number for the uploading in module directory
     *
     * @param cacheKey the key of the counter in the cache
     * @param connector the connector to access the module directory(ies)
     * @param cacheManager the cache manager holding the counter cache
     * @return the next file index
     */
    private Long getNextFileIndexFromCache(final CacheKey cacheKey, final IFileListWildcard connector, final CacheManager cacheManager) {
        if (cacheManager == null) {
            throw new IllegalArgumentException("Cache manager is null");
        }

        Cache<Long> cache = cacheManager.getCache(CacheConfigurations.SYNC_FILE_COUNTER);
        if (cache == null) {
            throw new RuntimeException("Cannot retrieve the counter cache (null)");
        }

        /*
         * Perform the lock and get new counter value
         */
        final AtomicLong callResult = new AtomicLong(0);
        LockedCacheEntryUpdater<Long> updater = new LockedCacheEntryUpdater<Long>(GET_NEXT + cacheKey.getName(), cache, cacheKey) {
            // Carries the value computed in getNewValue over to afterCommit.
            private long value;
            @Override
            public Long getNewValue(Long oldValue) {
                // No cache entry yet, so the counter is seeded from the highest index on disk.
                // Example: files out3.xml and out7.xml give 8.
                if (oldValue == null) {
                    // First call of this method
                    // Get the next index by listing the files in the directory
                    // and add 1 to get the next free index
                    value = getCurrentFileIndexFromDir(connector) + 1;
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug(GET_NEXT + cacheKey.getName() + ": initialize id -> new id: " + value);
                    }
                } else {
                    value = oldValue + 1;
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug(GET_NEXT + cacheKey.getName() + ": incrementing id -> new id: " + value);
                    }
                }
                // Same wrap rule as the .CNT file: Long.MAX_VALUE is never handed out.
                if (Long.MAX_VALUE == value) {
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug(GET_NEXT + cacheKey.getName() + ": reset id to 1 to avoid the overflow");
                    }
                    value = 1;
                }
                /*
                 * The returned value is the new cache entry
                 */
                return value;
            }

            @Override
            public void afterCommit() {
                // Store new value
                callResult.set(value);
            }
        };

        updater.lockAndPerform();

        // Returns the value that afterCommit stored during lockAndPerform.
        return callResult.get();
    }

    /**
     * Returns the lock object for the given module name (case insensitive).
     */
    private synchronized Object getFileLockObject(String moduleName) {
        // All null module names share the "dummy" lock.
        String currentModuleName = "dummy";
        if (moduleName != null) {
            currentModuleName = moduleName.toLowerCase();
        }
        if (null == fileLockList.get(currentModuleName)) {
            fileLockList.put(currentModuleName, new Object());
        }
        return fileLockList.get(currentModuleName);
    }

    /**
     * Returns an existing File Index from the working directory.
     *
     * @param connector the connector with a list with existing files
     * @return the current File Index or 0 if the list is empty.
     */
    private long getCurrentFileIndexFromDir(IFileListWildcard connector) {
        try {
            List<String> fileList = connector.getFileList();
            // An empty directory yields 0, so the first index is 1.
            if (fileList.isEmpty()) {
                return 0;
            } else {
                Wildcard wc = new Wildcard(wildcard);
                // Sorted descending by wildcard value, so element 0 carries the highest number and
                // names without a number sort last. This sorts the connector's list in place.
                Collections.sort(fileList, new FileNameWildcardComparator(wc, false));
                // Looks for a digit anywhere in the name, not only in the part matched by the
                // wildcard.
                if (!fileNameContainsNumericalValue(fileList.get(0))) {
                    return Long.valueOf("0");
                }
                Long longWildcardValue = wc.getLongWildcardValue(fileList.get(0));
                return longWildcardValue;
            }
        } catch (VelnonexException ex) {
            // A listing failure also yields 0, so the counter restarts at 1.
            Tracer.error("Error by reading of existing files", ex);
            return 0;
        }
    }

    /**
     * it determines if the file name includes a numerical value and when it does return true
     *
     * return false on the rest variants
     *
     * @param s - file name with up to now unknown counter value
     * @return true if the file name contains a digit
     */
    private boolean fileNameContainsNumericalValue(String s) {
        for (int i = 0; i < s.length(); i++) {
            char currentChar = s.charAt(i);
            if (Character.isDigit(currentChar)) {
                return true;
            }
        }
        return false;
    }
}
