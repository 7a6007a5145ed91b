/*
 * Declares an edge from a source draw object to a target draw object inside a workflow. Its type
 * is a string such as one of the constants below, and it can be flagged as a debug start point,
 * watch point or break point. Because it extends the draw object interface, a transition can
 * itself be the source or target of another transition, as the workflow's addTransition signature
 * allows.
 */
package com.velnonex.ibis.utils.workflow;

import java.util.Map;

public interface I_WorkflowTransition extends I_WorkflowDrawObject {

  public static final String TYPE_ERROR = "error"; //$NON-NLS-1$
  public static final String TYPE_COMPENSATION = "compensation"; //$NON-NLS-1$
  public static final String TYPE_ONALARM = "alarm"; //$NON-NLS-1$

  public static final String TYPE_CD_GENERALIZATION = "generalization"; //$NON-NLS-1$
  public static final String TYPE_CD_ASSOCIATION = "aggregation"; //$NON-NLS-1$

  public static final String TYPE_BPD_SEQUENCE_FLOW  = "SequenceFlow"; //$NON-NLS-1$
  public static final String TYPE_BPD_MESSAGE_FLOW   = "MessageFlow"; //$NON-NLS-1$
  public static final String TYPE_BPD_ASSOCIATION    = "Association"; //$NON-NLS-1$
  public static final String TYPE_BPD_CONVERSATION_LINK  = "ConversationLink"; //$NON-NLS-1$

  public static final String TYPE_TRANSACTION = "transaction"; //$NON-NLS-1$

  public String getType();
  public void setType(String type);
  public boolean isType(String type);

  public void setDebugStartPoint(boolean debugStartPoint);
  public boolean isDebugStartPoint();

  public void setDebugWatchPoint(boolean debugWatchPoint);
  public boolean isDebugWatchPoint();

  /**
   * Break points take a name. One overload also takes a String-to-String namespace map next to the
   * name.
   */
  public void setDebugBreakPoint(boolean debugBreakPoint, String name);
  public void setDebugBreakPoint(boolean debugBreakPoint, String name, Map<String, String> namespaceMap);
  public boolean isDebugBreakPoint();
  public boolean hasBreakPointCondition ();
  public String getBreakPointCondition ();

  /**
   * The endpoint setters return a boolean, unlike the other setters declared here.
   */
  public boolean setSource(I_WorkflowDrawObject source);
  public I_WorkflowDrawObject getSource();
  public boolean setTarget(I_WorkflowDrawObject target);
  public I_WorkflowDrawObject getTarget();

  public void setWorkflow(I_Workflow workflow);
  public I_Workflow getWorkflow();

  public void setScopeChildId(String id);
  public String getScopeChildId();

  /**
   * The connection id is separate from the id inherited through the workflow object interface.
   */
  public String getConnectionID();
  public void setConnectionID(String connectionID);

}
