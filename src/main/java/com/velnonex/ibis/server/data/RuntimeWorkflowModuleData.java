/*
 * Pairs a fixed workflow module definition with the mutable state of one run of that module: its
 * input file name, error details and iteration counters. The module id and name are read through
 * from the wrapped definition. The per-run fields start as null or zero and change only through
 * setters, and copy yields a separate state object over the same definition.
 */
package com.velnonex.ibis.server.data;

import java.io.Serializable;

public class RuntimeWorkflowModuleData implements Serializable {


  /**
   * Required, since the constructor rejects null, so getModuleId and getModuleName dereference it
   * without checks; as a non-transient field it is serialized along with this object.
   */
  private final WorkflowModuleData moduleData;
  private String inputFileName = null;

  private String errorLog = null;
  private String errorKey = null;
  private String errorModuleName = null;
  private String errorModuleId = null;
  private String errorScopeId = null;

  /**
   * Both counters default to 0 and are only set from outside; nothing here ties iterator to
   * totalIterations.
   */
  private int iterator;
  private int totalIterations;


  public int getIterator() {
    return iterator;
  }

  public void setIterator(int iterator) {
    this.iterator = iterator;
  }

  public int getTotalIterations() {
    return totalIterations;
  }

  public void setTotalIterations(int totalIterations) {
    this.totalIterations = totalIterations;
  }

  public RuntimeWorkflowModuleData(WorkflowModuleData moduleData) {
    if (moduleData == null) {
      throw new IllegalArgumentException("moduleData must not be null");
    }
    this.moduleData = moduleData;
  }

  public String getModuleId() {
    return moduleData.getModuleId();

  }

  public String getModuleName() {
    return moduleData.getModuleName();
  }

  public WorkflowModuleData getModuleData() {
    return moduleData;
  }

  public String getInputFileName() {
    return inputFileName;
  }

  public void setInputFileName(String inputFileName) {
    this.inputFileName = inputFileName;
  }

  public String getErrorLog() {
    return errorLog;
  }

  public void setErrorLog(String errorLog) {
    this.errorLog = errorLog;
  }

  public String getErrorKey() {
    return errorKey;
  }

  public void setErrorKey(String errorKey) {
    this.errorKey = errorKey;
  }

  public String getErrorModuleName() {
    return errorModuleName;
  }

  public void setErrorModuleName(String errorModuleName) {
    this.errorModuleName = errorModuleName;
  }

  public String getErrorModuleId() {
    return errorModuleId;
  }

  public void setErrorModuleId(String errorModuleId) {
    this.errorModuleId = errorModuleId;
  }

  public String getErrorScopeId() {
    return errorScopeId;
  }

  public void setErrorScopeId(String errorScopeId) {
    this.errorScopeId = errorScopeId;
  }

  public RuntimeWorkflowModuleData copy() {
    // The module definition is shared by reference, not duplicated. Every other field is copied,
    // so setters called on the copy leave the original unchanged.
    RuntimeWorkflowModuleData copy = new RuntimeWorkflowModuleData(moduleData);
    copy.inputFileName = this.inputFileName;
    copy.errorLog = this.errorLog;
    copy.errorKey = this.errorKey;
    copy.errorModuleName = this.errorModuleName;
    copy.errorModuleId = this.errorModuleId;
    copy.errorScopeId = this.errorScopeId;
    copy.iterator = this.iterator;
    copy.totalIterations = this.totalIterations;
    return copy;
  }


}
