/*
 * Renames a workflow on the server: doProcess reads the current and new names from the request's
 * WorkflowName and NewWorkflowName children and hands both to modifyObjectOnServer under the
 * object type "workflow_name".
 */
package com.velnonex.ibis.plugins.configuration.processors.diagrams;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;

/**
 * Rename workflow.
 * 
 */
public class RenameWorkflowProcessor extends AbstractISConfigurationProcessor {

  public static final String OPERATION_RENAME_WORKFLOW = "renameWorkflow";

  @Override
  protected void doProcess() throws Exception {
    final String objectName = getWorkflowName();
    final String objectType = "workflow_name";
    final String newObjectName = getNewWorkflowName();
    // The revisor argument is always passed as an empty string here.
    final String newRevisor = "";

    modifyObjectOnServer(objectName, objectType, newObjectName, newRevisor);

  }

  @Override
  protected String getOperationName() {
    return OPERATION_RENAME_WORKFLOW;
  }

  String getNewWorkflowName() {
    return getTextFromChildElement("NewWorkflowName");
  }

  String getWorkflowName() {
    return getTextFromChildElement("WorkflowName");
  }

}
