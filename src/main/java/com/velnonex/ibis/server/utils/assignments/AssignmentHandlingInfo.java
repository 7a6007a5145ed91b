/*
 * Immutable record of what an assignment run changed, as three flags fixed at construction, plus
 * an output file name for the data stream that stays null until set.
 */
package com.velnonex.ibis.server.utils.assignments;

import java.io.Serializable;

public class AssignmentHandlingInfo implements Serializable {
  
  private static final long serialVersionUID = 1L;
  
  private final boolean dataStreamChanged;
  /**
   * The only mutable field; it is not part of the constructor, so callers set it afterwards when
   * needed.
   */
  private String dataStreamOutputFileName;
  private final boolean workflowSystemPropertiesChanged;
  private final boolean modulePropertiesChanged;
  
  
  public AssignmentHandlingInfo(boolean dataStreamChanged, boolean workflowSystemPropertiesChanged, boolean modulePropertiesChanged) {
    this.dataStreamChanged = dataStreamChanged;
    this.workflowSystemPropertiesChanged = workflowSystemPropertiesChanged;
    this.modulePropertiesChanged = modulePropertiesChanged;
  }

  /**
   * Result for runs that applied nothing: all three flags are false.
   */
  public static AssignmentHandlingInfo nothingChanged() {
    return new AssignmentHandlingInfo(false, false, false);
  }

  public boolean isDataStreamChanged() {
    return dataStreamChanged;
  }

  public boolean isWorkflowSystemPropertiesChanged() {
    return workflowSystemPropertiesChanged;
  }

  public boolean isModulePropertiesChanged() {
    return modulePropertiesChanged;
  }

  public void setDataStreamOutputFileName(String dataStreamOutputFileName) {
    this.dataStreamOutputFileName = dataStreamOutputFileName;
  }

  public String getDataStreamOutputFileName() {
    return dataStreamOutputFileName;
  }

}
