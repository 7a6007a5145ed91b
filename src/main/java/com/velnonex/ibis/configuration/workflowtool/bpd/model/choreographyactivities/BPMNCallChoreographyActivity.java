/*
 * Call choreography activity that adds no state of its own; the choreography activity base does
 * all reading and writing of participants and loop settings. Constructors accept a workflow object
 * or a drawing element, and the protected one takes a map property directly, for subclasses and
 * package code.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.choreographyactivities;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

public class BPMNCallChoreographyActivity extends BPMNChoreographyActivity
{
  public BPMNCallChoreographyActivity()
  {
    // Default constructor
  }

  public BPMNCallChoreographyActivity(I_WorkflowObject module)
  {
    setValuesFromMapProperty(getMapProperty(module));
  }

  public BPMNCallChoreographyActivity(DrawElement drawElement)
  {
    setValuesFromMapProperty(getMapProperty(drawElement));
  }

  protected BPMNCallChoreographyActivity(MapProperty properties)
  {
    setValuesFromMapProperty(properties);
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
