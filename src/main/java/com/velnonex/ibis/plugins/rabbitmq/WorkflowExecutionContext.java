/*
 * Holds what a registered listener carries for one workflow: module data, workflow and process
 * ids, workflow properties and acknowledgement options.
 */
package com.velnonex.ibis.plugins.rabbitmq;

import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;

public record WorkflowExecutionContext(WorkflowModuleData moduleData, String workflowId, 
    String globalProcessId, IBISPropertyHandler wfsp, ExecutionOptions executionOptions) {
}
