/*
 * Group artifact with no fields of its own. Each non-default constructor fills it from a map
 * property taken from a workflow object or a drawing element, and both conversions defer to the
 * artifact base.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.artifacts;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

public class BPMNGroup extends BPMNArtifact
{
  public BPMNGroup()
  {
    // Default constructor
  }

  public BPMNGroup(I_WorkflowObject module)
  {
    setValuesFromMapProperty(getMapProperty(module));
  }

  public BPMNGroup(DrawElement drawElement)
  {
    setValuesFromMapProperty(getMapProperty(drawElement));
  }

  @Override
  public void setValuesFromMapProperty(MapProperty properties)
  {
    super.setValuesFromMapProperty(properties);
  }

  @Override
  public void setValuesToMapProperty(MapProperty result)
  {
    super.setValuesToMapProperty(result);
  }
}
