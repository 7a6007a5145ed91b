/*
 * Extends ExecutionData with a start time, a string set and a purge timeout, with no behaviour.
 */
package com.velnonex.ibis.server.cache.data;

import java.util.Set;

public class ExecutionDataCron extends ExecutionData {
    long cronStartTime;
    
    Set<String> calledByNodes;
    
    long timeoutForPurge;
}
