/*
 * Holds the outcome of testing one data assignment. The source side keeps either a value or the
 * exception raised while reading it, and the target side keeps either execution data or the
 * exception raised while writing it. Each setter clears the other field of its own side, so a side
 * never holds both at once. The target result property is set apart from both sides and is never
 * cleared by them.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments;

import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.server.utils.assignments.AssignmentSourceValue;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;

public class AssignmentTestResultValue {
  
  private AssignmentSourceValue sourceValue;
  private VelnonexException sourceException;
  
  private AssignmentExecutionData targetData;
  private VelnonexException targetException;
  
  private IBISProperty targetResultProperty;
  
  public AssignmentTestResultValue() {
    super();
  }
  
  /**
   * True when either side failed, whatever the other side holds.
   */
  public boolean containsException() {
    return sourceException != null || targetException != null;
  }
  
  public boolean containsSourceException() {
    return sourceException != null;
  }
  
  public boolean containsTargetException() {
    return targetException != null;
  }
  
  /**
   * @param sourceValue the sourceValue to set
   */
  public void setSourceValue(AssignmentSourceValue sourceValue) {
    this.sourceValue = sourceValue;
    // Clearing the exception keeps a side from reporting success and failure at once; setting a
    // null value therefore leaves that side empty.
    this.sourceException = null;
  }
  
  /**
   * @return the sourceValue
   */
  public AssignmentSourceValue getSourceValue() {
    return sourceValue;
  }
  
  /**
   * @param sourceException the sourceException to set
   */
  public void setSourceException(VelnonexException sourceException) {
    this.sourceException = sourceException;
    // The value is dropped so that containsSourceException and getSourceValue cannot both report
    // something.
    this.sourceValue = null;
  }
  
  /**
   * @return the sourceException
   */
  public VelnonexException getSourceException() {
    return sourceException;
  }
  
  /**
   * @param resultData the targetData to set
   */
  public void setTargetData(AssignmentExecutionData resultData) {
    this.targetData = resultData;
    // Targets follow the same either-or rule as the source side.
    this.targetException = null;
  }
  
  /**
   * @return the targetData
   */
  public AssignmentExecutionData getTargetData() {
    return targetData;
  }
  
  /**
   * @param targetException the targetException to set
   */
  public void setTargetException(VelnonexException targetException) {
    this.targetException = targetException;
    // A target failure discards any earlier target data.
    this.targetData = null;
  }
  
  /**
   * @return the targetException
   */
  public VelnonexException getTargetException() {
    return targetException;
  }
  
  /**
   * @param targetResultProperty the targetResultProperty to set
   */
  public void setTargetResultProperty(IBISProperty targetResultProperty) {
    // Independent of the data/exception pair; no setter clears it.
    this.targetResultProperty = targetResultProperty;
  }
  
  /**
   * @return the targetResultProperty
   */
  public IBISProperty getTargetResultProperty() {
    return targetResultProperty;
  }
}
