/*
 * Enum of four cache modes, with predicates that let callers test a property of the mode instead
 * of naming constants.
 */
package com.velnonex.ibis.server.cache.configuration;

/**
 * The CacheMode describes how the entries of a cache are spread over the nodes of a cluster
 */
public enum CacheMode {
    /** the entries stay on this node */
    LOCAL,
    /** every node holds all entries; writes wait for the other nodes */
    REPL_SYNC,
    /** each entry is held by a number of owners; writes wait for the owners */
    DIST_SYNC,
    /** each entry is held by a number of owners; writes do not wait */
    DIST_ASYNC;

    /**
     * Every mode except LOCAL counts as clustered, so REPL_SYNC is clustered but neither
     * distributed nor asynchronous.
     */
    public boolean isClustered() {
        return this != LOCAL;
    }

    public boolean isDistributed() {
        return this == DIST_SYNC || this == DIST_ASYNC;
    }

    /**
     * Only DIST_ASYNC is asynchronous; REPL_SYNC and DIST_SYNC writes are synchronous.
     */
    public boolean isAsynchronous() {
        return this == DIST_ASYNC;
    }

    public boolean isReplicated() {
        return this == REPL_SYNC;
    }
}
