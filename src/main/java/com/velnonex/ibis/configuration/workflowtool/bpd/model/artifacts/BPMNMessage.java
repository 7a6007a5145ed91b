/*
 * Message element that adds one initiating flag to the base element and round-trips it through map
 * properties under the key "Initiating".
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.artifacts;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.foundation.BPMNBaseElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

public class BPMNMessage extends BPMNBaseElement
{
  /**
   * Only the no-argument constructor leaves this false. The other constructors load it through
   * setValuesFromMapProperty, which passes true as the default argument for the "Initiating"
   * lookup.
   */
  private boolean initiating = false;

  public BPMNMessage()
  {
    // Default constructor
  }

  public BPMNMessage(I_WorkflowObject module)
  {
    setValuesFromMapProperty(getMapProperty(module));
  }

  public BPMNMessage(DrawElement drawElement)
  {
    setValuesFromMapProperty(getMapProperty(drawElement));
  }

  @Override
  public void setValuesFromMapProperty(MapProperty properties)
  {
    super.setValuesFromMapProperty(properties);

    setInitiating(getBooleanPropertyValue("Initiating", properties, true));
  }

  @Override
  public void setValuesToMapProperty(MapProperty result)
  {
    super.setValuesToMapProperty(result);

    // Always written, so reading this map back gives the stored flag rather than the default.
    result.setProperty(new BooleanProperty("Initiating", isInitiating()));
  }

  public boolean isInitiating()
  {
    return initiating;
  }

  public void setInitiating(boolean initiating)
  {
    this.initiating = initiating;
  }
}
