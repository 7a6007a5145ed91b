/*
 * Base for LogsDbBackup implementations, holding the execution context given at construction and a
 * set of table names to exclude, which starts empty.
 */
package com.velnonex.ibis.server.backup.monitoring;

import com.velnonex.ibis.server.backup.ExecutionContext;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractLogsDbBackup implements LogsDbBackup {

    protected final ExecutionContext execCtx;
    private Set<String> tablesToBeExcluded = new HashSet<String>();

    public AbstractLogsDbBackup(ExecutionContext execCtx) {
        this.execCtx = execCtx;
    }

    public Set<String> getTablesToBeExcluded() {
        return tablesToBeExcluded;
    }

    /**
     * Keeps the caller's set itself, not a copy.
     */
    public void setTablesToBeExcluded(Set<String> tablesToBeExcluded) {
        this.tablesToBeExcluded = tablesToBeExcluded;
    }

}
