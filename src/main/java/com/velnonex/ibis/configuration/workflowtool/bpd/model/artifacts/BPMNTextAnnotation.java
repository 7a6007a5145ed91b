/*
 * Text annotation artifact with no fields of its own. Its constructors load state from a workflow
 * object or a drawing element through the map conversion, which passes straight to the artifact
 * base.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.artifacts;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

public class BPMNTextAnnotation extends BPMNArtifact
{
  public BPMNTextAnnotation()
  {
    // Default constructor
  }

  public BPMNTextAnnotation(I_WorkflowObject module)
  {
    setValuesFromMapProperty(getMapProperty(module));
  }

  public BPMNTextAnnotation(DrawElement drawElement)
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
