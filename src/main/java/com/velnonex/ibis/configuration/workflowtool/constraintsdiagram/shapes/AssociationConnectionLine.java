/*
 * Connection line between diagram elements for a UML association. It can also serve as a
 * connection target and can attach to other connection lines. Its tooltip text depends on whether
 * the attached association is a plain association, an aggregation or a composition. It also
 * stores, for the source and target lines, a relative position from 0 to 100 that defaults to 50.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAssociation;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableWithOtherConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;

public class AssociationConnectionLine extends ConstraintsDiagramConnectionLine implements ConnectableAsTargetDrawElement,
    ConnectableWithOtherConnectionLine, TooltipCaptionSupport
{
  /** The relative percent on the source connection line. */
  private double percentOnSourceConnectionLine = 50;

  /** The relative percent on the target connection line. */
  private double percentOnTargetConnectionLine = 50;

  public AssociationConnectionLine(DrawElement source, DrawElement target)
  {
    super(source, target);
  }

  @Override
  public String getWorkflowModuleIdentifier()
  {
    // The same identifier is returned for associations, aggregations and compositions alike.
    return "aggregation";
  }

  @Override
  public String getTooltipCaption()
  {
    // The draw element value is cast without a check, so it must be a
    // ConstraintsDiagramDrawElementValue holding a UMLAssociation.
    ConstraintsDiagramDrawElementValue associationDrawElementValue = (ConstraintsDiagramDrawElementValue) getDrawElementValue();
    UMLAssociation umlAssociation = (UMLAssociation) associationDrawElementValue.getUMLElement();
    if (umlAssociation != null)
    {
      // The checks run in order, so the first matching type decides the tooltip key.
      if (umlAssociation.isTypeAssociation())
        return BasePanel.getLangString("DiagramAssociationToolTooltip");
      else if (umlAssociation.isTypeAggregation())
        return BasePanel.getLangString("DiagramAggregationToolTooltip");
      else if (umlAssociation.isTypeComposition())
        return BasePanel.getLangString("DiagramCompositionToolTooltip");
    }
    // Reached when no UML element is attached or when the association matches none of the three
    // types.
    return null;
  }

  @Override
  public int getSourceArrowType()
  {
    return 2;
  }

  @Override
  public double getPercentOnSourceConnectionLine()
  {
    return percentOnSourceConnectionLine;
  }

  @Override
  public void setPercentOnSourceConnectionLine(double percent)
  {
    // Values outside 0 to 100 reset to the default instead of being clamped, e.g. 120 or -5 become
    // 50.0, while 0 and 100 are kept.
    this.percentOnSourceConnectionLine = (percent < 0.0 || percent > 100) ? 50.0 : percent;
  }

  @Override
  public double getPercentOnTargetConnectionLine()
  {
    return percentOnTargetConnectionLine;
  }

  @Override
  public void setPercentOnTargetConnectionLine(double percent)
  {
    // Same range rule as the source side: 100 is kept, 100.5 becomes 50.0.
    this.percentOnTargetConnectionLine = (percent < 0.0 || percent > 100) ? 50.0 : percent;
  }

}
