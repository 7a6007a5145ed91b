/*
 * Plain holder for a workflow module, its parent module and an XPDL element, all null until set;
 * nothing here checks or links the three values.
 */
package com.velnonex.ibis.server.utils.xpdl.exporter;

import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import org.dom4j.Element;

/**
 * 
 * holds a workflow module, its parent module and the corresponding XPDL element
 *
 */
public class XPDLModuleSave {
  private I_WorkflowModule parentModule;
  private I_WorkflowModule module;
  private Element element;

  public Element getElement() {
    return element;
  }

  public I_WorkflowModule getModule() {
    return module;
  }

  public I_WorkflowModule getParentModule() {
    return parentModule;
  }

  public void setElement(Element element) {
    this.element = element;
  }

  public void setModule(I_WorkflowModule module) {
    this.module = module;
  }

  public void setParentModule(I_WorkflowModule parentModule) {
    this.parentModule = parentModule;
  }
}
