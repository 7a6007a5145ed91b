package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes;

import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAssociation;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.Visibilities;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.ArrowHead;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.DiamondArrowHead;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.SimpleArrowHead;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.MultilineDiagramLabel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * Extends {@link ConstraintsDiagramConnectionLineRenderer} to add the information labels for an
 * {@link UMLAssociation} as well as the enhanced arrow heads.
 */
public class AssociationConnectionLineRenderer extends ConstraintsDiagramConnectionLineRenderer
{
  /** The label at the source element. */
  protected MultilineDiagramLabel sourceInfoLabel = new MultilineDiagramLabel();

  /** The label at the target element. */
  protected MultilineDiagramLabel targetInfoLabel = new MultilineDiagramLabel();

  /**
   * Arrow head instances are reused for every paint of this renderer.
   */
  private DiamondArrowHead diamondArrowHead = new DiamondArrowHead();

  private SimpleArrowHead simpleArrowHead = new SimpleArrowHead();

  @Override
  protected void drawSourceArrow(Graphics2D g, ArrowHead.Direction arrowDirection)
  {
    Shape arrow = null;
    UMLAssociation umlAssociation = getCurrentUMLAssociation();
    if (umlAssociation != null)
    {
      if (umlAssociation.isTypeAggregation())
      {
        // hollow diamond
        arrow = diamondArrowHead.getArrow(arrowDirection);
        Color oldColor = g.getColor();
        g.setColor(Color.white);
        // Filling with white before drawing the outline makes the diamond appear hollow over
        // anything underneath.
        g.fill(arrow);
        // The caller's colour is restored so the outline and later drawing use it.
        g.setColor(oldColor);
        g.draw(arrow);
      }
      else if (umlAssociation.isTypeComposition())
      {
        // filled diamond
        arrow = diamondArrowHead.getArrow(arrowDirection);
        Color oldColor = g.getColor();
        g.setColor(Color.black);
        g.fill(arrow);
        g.setColor(oldColor);
        g.draw(arrow);
      }

      // in case only the source side is navigable draw an additional arrow, shifted outside of an
      // already drawn diamond
      if (umlAssociation.getStartSettings().isNavigableModifier()
          && !umlAssociation.getEndSettings().isNavigableModifier())
      {
        // Without a diamond the bounds are empty, so the offset is 0 and the arrow sits at the
        // line end.
        Rectangle arrowBounds = (arrow == null) ? new Rectangle() : arrow.getBounds();
        int dx = 0, dy = 0;
        // Shifts the arrow by the diamond's extent along the arrow direction so it is drawn beyond
        // the diamond; e.g. WEST with a 12 px wide diamond moves it by +12 in x.
        if (arrowDirection == ArrowHead.Direction.NORTH)
          dy = (int) arrowBounds.getHeight();
        else if (arrowDirection == ArrowHead.Direction.WEST)
          dx = (int) arrowBounds.getWidth();
        else if (arrowDirection == ArrowHead.Direction.EAST)
          dx = (int) arrowBounds.getWidth() * -1;
        else
          dy = (int) arrowBounds.getHeight() * -1;
        g.translate(dx, dy);

        Shape additionalArrow = simpleArrowHead.getArrow(arrowDirection);
        g.draw(additionalArrow);

        // Reverts the translation so later drawing is not offset.
        g.translate(-dx, -dy);
      }
    }
  }

  @Override
  protected void drawTargetArrow(Graphics2D g, ArrowHead.Direction arrowDirection)
  {
    UMLAssociation umlAssociation = getCurrentUMLAssociation();
    if (umlAssociation != null)
    {
      // draw an arrow at the target side if only the target side is navigable
      if (umlAssociation.getStartSettings().isNavigableModifier() == false
          && umlAssociation.getEndSettings().isNavigableModifier())
      {
        Shape arrow = simpleArrowHead.getArrow(arrowDirection);
        g.draw(arrow);
      }
    }
  }

  /**
   * Extracts the current used {@link UMLAssociation} from the attached model element, represented by
   * the {@link ConstraintsDiagramDrawElementValue}.
   * 
   * @return the associated {@link UMLAssociation} or null if this one cannot be found
   */
  private UMLAssociation getCurrentUMLAssociation()
  {
    // Returns null when no draw element value is attached; the cast assumes the attached UML
    // element is an association.
    ConstraintsDiagramDrawElementValue constraintsDrawElementValue = (ConstraintsDiagramDrawElementValue) getDrawElement().getDrawElementValue();
    if (constraintsDrawElementValue != null)
      return (UMLAssociation) constraintsDrawElementValue.getUMLElement();
    return null;
  }

  /**
   * Draws the info labels of both sides of the {@link UMLAssociation} if they have any content.
   */
  @Override
  protected void drawLabel(Graphics2D g, double dx, double dy, ConnectionLine connectionLine)
  {
    UMLAssociation association = getCurrentUMLAssociation();
    if (association != null)
    {
      String sourceInfoText = buildInfoLabel(association.getStartSettings());
      // Sides without label content are skipped, so only sides with content get a label.
      if (StringUtil.isSet(sourceInfoText))
      {
        sourceInfoLabel.setText(sourceInfoText);
        drawSourceInfoLabel(g, dx, dy, connectionLine, association.getStartSettings());
      }

      String targetInfoText = buildInfoLabel(association.getEndSettings());
      if (StringUtil.isSet(targetInfoText))
      {
        targetInfoLabel.setText(targetInfoText);
        drawTargetInfoLabel(g, dx, dy, connectionLine, association.getEndSettings());
      }
    }
  }

  /**
   * Builds the label content for one side of the {@link UMLAssociation}. Examples are
   * "childToParent", "subordinate (0..n)" or "entry (0..1)".
   * 
   * @param sideSettings the settings of one side of the association
   * @return the label content, e.g. "childToParent (0..1)"
   */
  private String buildInfoLabel(UMLAssociation.SideSettings sideSettings)
  {
    String name = sideSettings.getTranslatableName().getText(getDrawSurface().getLanguage());
    // An unnamed side with multiplicity "1" yields null, so the caller's isSet check skips the
    // label; a named side still shows, e.g. "parent (1)".
    if (StringUtil.isNotSet(name) && "1".equals(sideSettings.getMultiplicity()))
      return null; // don't show "1" as default for unnamed elements

    StringBuilder builder = new StringBuilder();
    // The visibility prefix is left out when the draw surface has an xsd mapping.
    if (drawSurfaceHasXsdMapping() == false) // don't show visibility indicator under xsd mode
      builder.append(Visibilities.getShortVersion(sideSettings.getVisibility()));
    builder.append(name);
    builder.append(" (").append(sideSettings.getMultiplicity()).append(")");
    return builder.toString();
  }

  private boolean drawSurfaceHasXsdMapping()
  {
    return getDrawSurface() instanceof ConstraintsDiagramDrawSurface
        && ((ConstraintsDiagramDrawSurface) getDrawSurface()).hasXsdMapping();
  }

  private void drawSourceInfoLabel(Graphics2D g, double dx, double dy, ConnectionLine connectionLine,
      UMLAssociation.SideSettings associationSide)
  {
    Rectangle labelBounds = sourceInfoLabel.getBounds();
    Point2D p = connectionLine.getPN(0);
    ArrowHead.Direction direction = connectionLine.getSourceArrowDirection();

    final int labelX;
    final int labelY;
    final int labelWidth = labelBounds.width;
    final int labelHeight = labelBounds.height;

    if (direction == ArrowHead.Direction.EAST)
    {
      // Label sits 6 px from the line end; for EAST it is placed left of the point, e.g. p.x=100,
      // dx=0, width 40 gives labelX 54.
      labelX = (int) Math.ceil(p.getX() - dx) - labelWidth - 6;
      labelY = (int) Math.ceil(p.getY() - dy) + 6;
    }
    else if (direction == ArrowHead.Direction.WEST)
    {
      labelX = (int) Math.ceil(p.getX() - dx) + 6;
      labelY = (int) Math.ceil(p.getY() - dy) + 6;
    }
    else if (direction == ArrowHead.Direction.NORTH)
    {
      labelX = (int) Math.ceil(p.getX() - dx) + 6;
      labelY = (int) Math.ceil(p.getY() - dy) + 6;
    }
    else
    {
      labelX = (int) Math.ceil(p.getX() - dx) + 6;
      labelY = (int) Math.ceil(p.getY() - dy) - labelHeight - 6;
    }
    drawInfoLabel(g, sourceInfoLabel, labelX, labelY, labelWidth, labelHeight, associationSide);
  }

  private void drawTargetInfoLabel(Graphics2D g, double dx, double dy, ConnectionLine connectionLine,
      UMLAssociation.SideSettings associationSide)
  {
    Rectangle labelBounds = targetInfoLabel.getBounds();
    // The target label is anchored at the last point of the line, the source label at the first.
    Point2D p = connectionLine.getLastPt();
    ArrowHead.Direction direction = connectionLine.getTargetArrowDirection();

    final int labelX;
    final int labelY;
    final int labelWidth = labelBounds.width;
    final int labelHeight = labelBounds.height;

    if (direction == ArrowHead.Direction.EAST)
    {
      labelX = (int) Math.ceil(p.getX() - dx) - labelWidth - 6;
      // Unlike the source label, target labels for EAST and WEST go above the end point; for NORTH
      // both go below.
      labelY = (int) Math.ceil(p.getY() - dy) - labelHeight - 6;
    }
    else if (direction == ArrowHead.Direction.WEST)
    {
      labelX = (int) Math.ceil(p.getX() - dx) + 6;
      labelY = (int) Math.ceil(p.getY() - dy) - labelHeight - 6;
    }
    else if (direction == ArrowHead.Direction.NORTH)
    {
      labelX = (int) Math.ceil(p.getX() - dx) + 6;
      labelY = (int) Math.ceil(p.getY() - dy) + 6;
    }
    else
    {
      labelX = (int) Math.ceil(p.getX() - dx) + 6;
      labelY = (int) Math.ceil(p.getY() - dy) - labelHeight - 6;
    }
    drawInfoLabel(g, targetInfoLabel, labelX, labelY, labelWidth, labelHeight, associationSide);
  }

  /**
   * Draws a label of the related uml association. In case this one is static a line will be added at
   * the bottom of the text.
   */
  protected void drawInfoLabel(Graphics2D g, MultilineDiagramLabel label, int labelX, int labelY, int labelWidth,
      int labelHeight, UMLAssociation.SideSettings associationSide)
  {
    // A position of -1 on either axis means the label is not drawn at all, even if it was
    // computed.
    if (labelX != -1 && labelY != -1)
    {
      g.translate(labelX, labelY);
      label.paint(g);

      // draw a line below to mark static modifiers
      if (associationSide.isStaticModifier())
      {
        // The static marker is drawn 2 px above the label's bottom edge, inset 1 px on the left
        // and 2 px on the right.
        g.drawLine(1, labelHeight - 2, //
            labelWidth - 2, labelHeight - 2);
      }

      // Reverts the translation so the next label is positioned from the original origin.
      g.translate(-labelX, -labelY);
    }
  }

  /**
   * Draws the {@link ConnectionLine} with another line type and thickness in case either the source or
   * target element is a {@link ConnectionLine} as well.
   */
  @Override
  protected void drawConnectionLine(Graphics2D g, double dx, double dy, ConnectionLine connectionLine)
  {
    // temporarily change the line type if either the source or target element is a connection line
    int oldLineType = connectionLine.getLineType();
    float oldLineThickness = connectionLine.getLineThickness();
    // Line type and thickness are overridden only for this paint call when one end is itself a
    // connection line.
    if (connectionLine.getSource() instanceof ConnectionLine || connectionLine.getTarget() instanceof ConnectionLine)
    {
      connectionLine.setLineType(6);
      connectionLine.setLineThickness(1);
    }

    super.drawConnectionLine(g, dx, dy, connectionLine);

    // reset
    connectionLine.setLineType(oldLineType);
    connectionLine.setLineThickness(oldLineThickness);
  }
}
