/*
 * Holds the value behind one system diagram shape: a workflow-link container, a link container and
 * an optional assignment string. It serves both link-data interfaces by returning its own
 * containers, and clone builds a copy whose containers are cloned too.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.links.LinkDataContainer;
import com.velnonex.ibis.configuration.workflowtool.links.LinkDataSupport;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataContainer;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataSupport;
import com.velnonex.ibis.utils.StringUtil;

public class SystemDiagramDrawElementValue extends DrawElementValue implements WorkflowLinkDataSupport, LinkDataSupport
{
  private WorkflowLinkDataContainer workflowLinkDataContainer;
  private LinkDataContainer linkDataContainer;
  private String assignment = null;
  
  public SystemDiagramDrawElementValue()
  {
    assignment = null;
    // Both containers are created here, so the getters never return null on a freshly constructed
    // value.
    workflowLinkDataContainer = new WorkflowLinkDataContainer();
    linkDataContainer = new LinkDataContainer();
  }
  
  public WorkflowLinkDataContainer getWorkflowLinkDataContainer()
  {
    return workflowLinkDataContainer;
  }
  
  public LinkDataContainer getLinkDataContainer()
  {
    return linkDataContainer;
  }
  
  public boolean existsAssignment()
  {
    // The presence check is delegated to StringUtil.isSet, so what counts as set is decided there,
    // not by a plain null test.
    return StringUtil.isSet(assignment);
  }
  
  public void setAssignment(String value)
  {
    assignment = value;
  }
  
  public String getAssignment()
  {
    return assignment;
  }

  public Object clone()
  {
    try
    {
      SystemDiagramDrawElementValue clone = (SystemDiagramDrawElementValue) super.clone();
      // Containers are cloned rather than shared, so changing the links of a copied element leaves
      // the original's containers untouched.
      clone.workflowLinkDataContainer = (WorkflowLinkDataContainer) workflowLinkDataContainer.clone();
      clone.linkDataContainer = (LinkDataContainer) linkDataContainer.clone();
      // new String makes a separate String object with the same text, and null stays null.
      clone.assignment = (assignment == null) ? null : new String(assignment);

      return clone;
    }
    catch (Exception e)
    {
      // Any failure is rethrown as InternalError carrying the original exception's text. That
      // covers CloneNotSupportedException from super.clone and errors from a container clone.
      throw new InternalError(e.toString());
    }
  }
}
