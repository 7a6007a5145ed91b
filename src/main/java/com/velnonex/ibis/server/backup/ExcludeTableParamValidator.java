/*
 * Holds the set of table names that may be named for exclusion. The set is built once per instance
 * in the constructor and returned by its getter.
 */
package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.server.log.VelnonexAuditTableDef;
import com.velnonex.ibis.server.log.VelnonexLogTableDef;
import com.velnonex.ibis.server.log.VelnonexPortalSessionQueueLogTableDef;
import com.velnonex.ibis.server.log.VelnonexQueueTableDef;
import com.velnonex.ibis.server.log.VelnonexSchedulerTableDef;
import com.velnonex.ibis.server.log.VelnonexSystemStatisticLogTableDef;
import com.velnonex.ibis.server.log.VelnonexWebserviceTableDef;
import com.velnonex.ibis.server.log.VelnonexWorkflowTableDef;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the names of the tables that may be excluded.
 */
public class ExcludeTableParamValidator {

    private Set<String> validTableNames;

    public ExcludeTableParamValidator() {
        // Mixes names from the log table-definition classes with three literal table names; the
        // HashSet drops any duplicate names, and lookups match on exact, case-sensitive string
        // equality.
        this.validTableNames = new HashSet<>(Arrays.asList(
                VelnonexAuditTableDef.tableName(),
                VelnonexQueueTableDef.tableName(),
                VelnonexLogTableDef.tableName(),
                VelnonexWorkflowTableDef.tableName(),
                VelnonexSystemStatisticLogTableDef.tableName(),
                VelnonexSchedulerTableDef.tableName(),
                VelnonexWebserviceTableDef.tableName(),
                "IBIS_AS4_MSG_STATUS",
                "IBIS_AS4_MSG_CONTENT",
                "IBIS_RT_OTHER_DATA_PERSIST",
                VelnonexPortalSessionQueueLogTableDef.tableName())
        );
    }

    /**
     * Returns the set itself rather than a view, so a caller that changes it changes what later
     * callers of this instance see.
     */
    public Set<String> getValidTableNames() {
        return validTableNames;
    }
}
