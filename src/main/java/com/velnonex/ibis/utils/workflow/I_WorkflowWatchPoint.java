/*
 * Declares a watch point holding from and to strings beside its id.
 */
package com.velnonex.ibis.utils.workflow;

public interface I_WorkflowWatchPoint extends I_WorkflowObject {

  public void setFrom(String from);
  public String getFrom();
  public void setTo(String to);
  public String getTo();
}
