/*
 * Holds the data the workflow connector mapping feature reads: the connector settings, whether the
 * connector is asynchronous, and the workflow it links to. When no workflow is linked, the name
 * reads as empty and an empty WorkflowVariableDefinitions stands in, so callers can list linked
 * variables without null checks.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments;

import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;

import java.io.Serializable;

/**
 * contains the data used by the workflow connector mapping feature
 */
public class WFCMappingParams implements Serializable
{
  private final MapProperty wfConnectorSettings;
  private final WorkflowVariableDefinitions linkedWorkflowVariableDefinitions;
  private final I_Workflow linkedWorkflow;
  private final boolean asyncWfConnector;

  public WFCMappingParams(I_Workflow linkedWorkflow, MapProperty wfConnectorSettings, boolean asyncWfConnector)
  {
    this.linkedWorkflow = linkedWorkflow;
    this.asyncWfConnector = asyncWfConnector;
    // The definitions are resolved once here, so the getter below never returns null even when
    // linkedWorkflow is null.
    this.linkedWorkflowVariableDefinitions = (linkedWorkflow != null)
        ? linkedWorkflow.getVariableDefinitions() : new WorkflowVariableDefinitions();
    this.wfConnectorSettings = wfConnectorSettings;
  }

  public String getLinkedWorkflowName()
  {
    return (linkedWorkflow != null) ? linkedWorkflow.getName() : "";
  }

  /**
   * This is the only way to tell "no linked workflow" apart from a linked workflow that has no
   * variables.
   */
  public boolean isLinkedWorkflowExists()
  {
    return (linkedWorkflow != null);
  }

  public boolean isAsyncWfConnector()
  {
    return this.asyncWfConnector;
  }

  public WorkflowVariableDefinitions getLinkedWorkflowVariableDefinitions()
  {
    return linkedWorkflowVariableDefinitions;
  }

  public MapProperty getWfConnectorSettings()
  {
    return wfConnectorSettings;
  }
}
