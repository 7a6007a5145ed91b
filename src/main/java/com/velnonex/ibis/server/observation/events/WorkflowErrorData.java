package com.velnonex.ibis.server.observation.events;

/**
 * The error data of a workflow.
 *
 */

public record WorkflowErrorData(long id, String serverName, String serverId, long dateTimeStamp, String workflowName,
        String moduleName, String errorKey, String errorString, String errorMailContent, String processId) {
}
