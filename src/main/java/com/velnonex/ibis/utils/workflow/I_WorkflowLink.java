package com.velnonex.ibis.utils.workflow;

import com.velnonex.ibis.utils.VelnonexException;

import java.util.Collection;

/**
 * Refers to a workflow by its type and name. It is obtained from I_WorkflowModule.addWorkflowLink,
 * and setOwnerWorkflow records the workflow that owns it.
 */
public interface I_WorkflowLink extends I_WorkflowObject {

  public void setWorkflowType (String workflowType);
  public String getWorkflowType ();
  public void setWorkflowName (String workflowName);
  public String getWorkflowName ();

  public boolean hasWatchPoints ();
  /**
   * Creates a watch point from the from, to and id strings, and may throw VelnonexException.
   */
  public I_WorkflowWatchPoint addWatchPoint (String from, String to, String id) throws VelnonexException;
  public Collection<I_WorkflowWatchPoint> getWatchPoints ();
  public void removeWatchPoint (I_WorkflowWatchPoint watchPoint);

  /**
   * sets all data, which was generated during the build process to
   * its initial values
   * after a call to this method it's not necessary any more to initialize the system properties
   */
  public void clean();

  /**
   * sets the workflow, which owns this workflowLink
   * @param workflow
   */
  public void setOwnerWorkflow (I_Workflow workflow);

}
