package com.velnonex.ibis.server.cache.configuration;

/**
 * The PersistenceMode describes the persistence level for the cache
 */
public enum PersistenceMode {
    /** the cache is persisted to database storage */
    DB,
    /** the cache is persisted to file based storage */
    FILE,
    /** the cache is not persisted.*/
    NONE;

    /**
     * For NONE, both isDB() and isFile() return false.
     */
    public boolean isDB() {
        return this == DB;
    }

    public boolean isFile() {
        return this == FILE;
    }

}
