/*
 * Pairs a property with the workflow WSDL it was read from, so that properties gathered from
 * several WSDLs keep their source.
 */
package com.velnonex.ibis.configuration.workflowtool.el.correlation;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.Property;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL;

import java.io.Serializable;

/**
 * Wrapper class to allow storing a pair of {@link Property} and
 * {@link WorkflowWSDL}.
 */
class CorrelationPropertyWrapper implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Both fields can be replaced through the setters after construction, and neither is checked for
   * null.
   */
  private Property property;
  private WorkflowWSDL workflowWSDL;

  public CorrelationPropertyWrapper(Property property, WorkflowWSDL workflowWSDL) {
    this.property = property;
    this.workflowWSDL = workflowWSDL;
  }

  public Property getProperty() {
    return property;
  }

  public WorkflowWSDL getWorkflowWSDL() {
    return workflowWSDL;
  }

  public void setProperty(Property property) {
    this.property = property;
  }

  public void setWorkflowWSDL(WorkflowWSDL workflowWSDL) {
    this.workflowWSDL = workflowWSDL;
  }
}
