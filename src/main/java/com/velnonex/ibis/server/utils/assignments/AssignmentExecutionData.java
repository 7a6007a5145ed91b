/*
 * Bundles the state that one assignment run reads and writes: a data stream and two property
 * handlers, one for module properties and one for workflow system properties. The data stream
 * reports its own changes through isChanged(). The two property handlers instead carry separate
 * flags that only their setters change, so code that edits a handler must also set the matching
 * flag for AssignmentHandler to report it.
 */
package com.velnonex.ibis.server.utils.assignments;

import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.io.Serializable;

public class AssignmentExecutionData implements Serializable {

  private static final long serialVersionUID = 1L;

  private DataStreamWrapper dataStream;
  private IBISPropertyHandler moduleProperties;
  private boolean modulePropertiesChanged = false;
  private IBISPropertyHandler workflowSystemProperties;
  private boolean workflowSystemPropertiesChanged = false;


  /**
   * Starts with a zero-length byte-array data stream and two new, empty property handlers, so none
   * of the three fields is null and both change flags are false.
   */
  public AssignmentExecutionData() {
    this(DataStreamWrapper.DataStreamWrapperFactory.createEmptyInstance(),
         new IBISPropertyHandler(), new IBISPropertyHandler());
  }
  
  public AssignmentExecutionData(DataStreamWrapper dataStream, IBISPropertyHandler moduleProperties, IBISPropertyHandler workflowSystemProperties) {
    this.dataStream = dataStream;
    this.moduleProperties = moduleProperties;
    this.workflowSystemProperties = workflowSystemProperties;
  }


  public DataStreamWrapper getDataStream() {
    return dataStream;
  }

  public void setDataStream(DataStreamWrapper dataStream) {
    this.dataStream = dataStream;
  }

  /**
   * Delegates to the wrapper, so a null data stream causes a NullPointerException here.
   */
  public boolean isDataStreamChanged() {
    return dataStream.isChanged();
  }

  public IBISPropertyHandler getModuleProperties() {
    return moduleProperties;
  }

  /**
   * Replacing the handler leaves modulePropertiesChanged as it was.
   */
  public void setModuleProperties(IBISPropertyHandler moduleProperties) {
    this.moduleProperties = moduleProperties;
  }

  public void setModulePropertiesChanged(boolean modulePropertiesChanged) {
    this.modulePropertiesChanged = modulePropertiesChanged;
  }

  public boolean isModulePropertiesChanged() {
    return modulePropertiesChanged;
  }

  public IBISPropertyHandler getWorkflowSystemProperties() {
    return workflowSystemProperties;
  }

  public void setWorkflowSystemProperties(IBISPropertyHandler workflowSystemProperties) {
    this.workflowSystemProperties = workflowSystemProperties;
  }

  public void setWorkflowSystemPropertiesChanged(boolean workflowSystemPropertiesChanged) {
    this.workflowSystemPropertiesChanged = workflowSystemPropertiesChanged;
  }

  public boolean isWorkflowSystemPropertiesChanged() {
    return workflowSystemPropertiesChanged;
  }
}
