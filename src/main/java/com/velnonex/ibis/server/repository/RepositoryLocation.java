package com.velnonex.ibis.server.repository;

/**
 * Ordinals follow declaration order; reordering changes ordinal() values.
 */
public enum RepositoryLocation {

    GLOBAL, //global is the global repository
    SUPER_GROUP,
    GROUP,
    USER;

}
