/*
 * Models a directed edge between two drawable workflow objects, with a type, scope child id,
 * connection id and breakpoint condition. Source and target can each be set only once; later calls
 * return false and leave the value unchanged. The debug start, watch and break flags are not
 * stored here but read from and written to the owning workflow's debug lists, so setWorkflow must
 * be called before any of them is used.
 */
package com.velnonex.ibis.utils.workflow;

import com.velnonex.ibis.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class DefaultWorkflowTransition extends DefaultWorkflowDrawObject implements I_WorkflowTransition {

  private static final long serialVersionUID = 1L;

  private I_WorkflowDrawObject mySource;
  private I_WorkflowDrawObject myTarget;
  private I_Workflow myWorkflow;
  /**
   * Assignment is tracked apart from the value, so setting a null source still uses up the one
   * allowed assignment.
   */
  private boolean sourceIsSet;
  private boolean targetIsSet;
  private String myType;
  private String myScopeChildId;
  private String myConnectionId;
  private String myCondition;
  private Map<String, String> conditionNamespaces;

  public DefaultWorkflowTransition(String id) {
    super(id);
  }

  public DefaultWorkflowTransition(String id, I_WorkflowDrawObject source, I_WorkflowDrawObject target) {
    super(id);
    setSource(source);
    setTarget(target);
  }

  public String getType() {
    return myType;
  }

  public void setType(String type) {
    myType = type;
  }

  public boolean isType(String type) {
    // Returns false for an unset argument even when the stored type is also unset.
    return StringUtil.isSet(type) && type.equals(myType);
  }

  public boolean isDebugStartPoint() {
    return getWorkflow().getDebugStartPoints().contains(this);
  }

  public boolean isDebugWatchPoint() {
    return getWorkflow().getDebugWatchPoints().contains(this);
  }

  public boolean isDebugBreakPoint() {
    return getWorkflow().getDebugBreakPoints().contains(this);
  }

  public void setDebugStartPoint(boolean addDebugStartPoint) {
    // Skips the workflow call when the flag already matches, so adding or removing twice has no
    // further effect.
    if (isDebugStartPoint() == addDebugStartPoint){
      return;
    }
    if (addDebugStartPoint) {
      getWorkflow().setDebugStartPoint(this);
    }
    else {
      getWorkflow().removeDebugStartPoint(this);
    }
  }

  public void setDebugWatchPoint(boolean addDebugWatchPoint) {
    if (isDebugWatchPoint() == addDebugWatchPoint){
      return;
    }
    if (addDebugWatchPoint){
      getWorkflow().setDebugWatchPoint(this);
    }
    else {
      getWorkflow().removeDebugWatchPoint(this);
    }
  }

  public void setDebugBreakPoint(boolean addDebugBreakPoint, String condition) {
    // Passes an empty namespace map instead of null.
    setDebugBreakPoint(addDebugBreakPoint, condition, new HashMap<String, String>(0));
  }
  public void setDebugBreakPoint(boolean addDebugBreakPoint, String condition, Map<String, String> namespaces) {
    // Condition and namespaces are stored before the early return, so an existing breakpoint set
    // again with a new condition stays in the list and takes the new condition.
    this.myCondition = condition;
    this.conditionNamespaces = namespaces;
    if (isDebugBreakPoint() == addDebugBreakPoint){
      return;
    }
    if (addDebugBreakPoint){
      getWorkflow().setDebugBreakPoint(this);
    }
    else {
      getWorkflow().removeDebugBreakPoint(this);
    }
  }

  public boolean hasBreakPointCondition() {
    return StringUtil.isSet(myCondition);
  }

  public String getBreakPointCondition() {
    return myCondition;
  }

  public Map<String, String> getBreakPointConditionNamespaces() {
    return conditionNamespaces;
  }
  
  

  public boolean setSource(I_WorkflowDrawObject workflowModule) {
    if (!sourceIsSet) {
      mySource = workflowModule;
      sourceIsSet = true;
      return true;
    }
    return false;
  }

  public I_WorkflowDrawObject getSource() {
    return mySource;
  }

  public boolean setTarget(I_WorkflowDrawObject workflowModule) {
    if (!targetIsSet) {
      myTarget = workflowModule;
      targetIsSet = true;
      return true;
    }
    return false;
  }

  public I_WorkflowDrawObject getTarget() {
    return myTarget;
  }

  public void setWorkflow(I_Workflow wf) {
    // Null is ignored, so once set, the workflow can be replaced but not cleared.
    if (wf == null) {
      return;
    }
    myWorkflow = wf;
  }

  public I_Workflow getWorkflow() {
    return myWorkflow;
  }

  public String getScopeChildId() {
    return myScopeChildId;
  }

  public void setScopeChildId(String id) {
    myScopeChildId = id;
  }

  public String getConnectionID() {
    return myConnectionId;
  }

  public void setConnectionID(String connectionID) {
    myConnectionId = connectionID;
  }

  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer("Transition: Name:");
    buf.append(this.getName());
    buf.append(" Style:");
    buf.append(this.getStyleSheet());
    buf.append(" JunctureCount:");
    // The style sheet cannot be null here, because setStyleSheet replaces null with a new one.
    buf.append(this.getStyleSheet().getJunctures().size());
    return buf.toString();
  }

}
