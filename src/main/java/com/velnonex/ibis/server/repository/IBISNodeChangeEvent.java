/*
 * Immutable, serializable pair of a node's old and new path, set once in the constructor and only
 * read afterwards, so it can go from one cluster node to another without change.
 */
package com.velnonex.ibis.server.repository;

import java.io.Serializable;

/**
 * A repository node that was moved, renamed or removed: its path before and after the change
 * (either may be null). Sent to every cluster node when the workspace commits.
 */
public class IBISNodeChangeEvent implements Serializable {

    /**
     * Fixed at 1 so that nodes running the same class read each other's events, as long as the two
     * fields stay as they are.
     */
    private static final long serialVersionUID = 1L;

    private final String oldPath;

    private final String newPath;

    public IBISNodeChangeEvent(String oldPath, String newPath) {
        this.oldPath = oldPath;
        this.newPath = newPath;
    }

    public String getOldPath() {
        return oldPath;
    }

    public String getNewPath() {
        return newPath;
    }
}
