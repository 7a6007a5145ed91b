/*
 * Abstract base for artifact elements. Both map-property conversions only delegate to the base
 * element, and the artifact subclasses call super before any keys of their own.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.artifacts;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.foundation.BPMNBaseElement;
import com.velnonex.ibis.utils.property.type.MapProperty;

public abstract class BPMNArtifact extends BPMNBaseElement
{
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
