/*
 * Extends ExecutionData with a single sessionId string and no behaviour.
 */
package com.velnonex.ibis.server.cache.data;

public class ExecutionDataSync extends ExecutionData {
    String sessionId;
}
