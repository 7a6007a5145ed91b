/*
 * Choreography sub-process that holds no state beyond the choreography activity base, which does
 * all the participant and loop-setting conversion. It can be built from a workflow object, from a
 * drawing element, or directly from a map property through the protected constructor.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.choreographyactivities;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

public class BPMNChoreographySubProcess extends BPMNChoreographyActivity
{
  public BPMNChoreographySubProcess()
  {
    // Default constructor
  }

  public BPMNChoreographySubProcess(I_WorkflowObject module)
  {
    setValuesFromMapProperty(getMapProperty(module));
  }

  public BPMNChoreographySubProcess(DrawElement drawElement)
  {
    setValuesFromMapProperty(getMapProperty(drawElement));
  }

  protected BPMNChoreographySubProcess(MapProperty properties)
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
