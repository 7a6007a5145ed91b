package com.velnonex.ibis.server.cache.configuration;

/**
 * There is no NONE constant. The builder field stays null when it is never set.
 */
public enum RuntimeDataBackupStore {

    /** runtime data is backed up to database storage */
    DB,
    /** runtime data is backed up to file based storage */
    FILE
}
