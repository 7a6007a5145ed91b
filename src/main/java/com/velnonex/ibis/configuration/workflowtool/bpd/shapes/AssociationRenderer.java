/*
 * Draws the arrowheads of an association according to its direction: a target head for One or
 * Both, and a source head only for Both. The overloads that take a ConnectionLine choose the end
 * segment and pass its two points to the inherited drawArrow. The overloads that take an
 * ArrowHead.Direction read the association's data and, when the direction allows it, draw the
 * shape from the shared SimpleArrowHead.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNAssociation;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNAssociationDirection;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.ArrowHead;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.SimpleArrowHead;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;

import java.awt.Graphics2D;
import java.awt.Shape;

public class AssociationRenderer extends BaseBPDConnectionLineRenderer {

  /**
   * A single arrowhead shape factory, created once and reused for both ends and every repaint.
   */
  private SimpleArrowHead simpleArrowHead;

  public AssociationRenderer() {
    this.simpleArrowHead = new SimpleArrowHead();
  }

  @Override
  protected void drawSourceArrow(Graphics2D canvas, double zoomFactor, double userPreferenceFactor, ConnectionLine connectionLine) {
    if (connectionLine != null) {
      // Uses the first segment, from point 1 back to point 0, so the head points at the source
      // end; true marks this as the source side.
      drawArrow(canvas, zoomFactor, userPreferenceFactor, connectionLine.getPN(1), connectionLine.getPN(0), true);
    }
  }

  @Override
  protected void drawTargetArrow(Graphics2D canvas, double zoomFactor, double userPreferenceFactor, ConnectionLine connectionLine) {
    if (connectionLine != null) {
      // For n points the last segment runs from index n-2 to n-1; with 4 points that is from point
      // 2 to point 3.
      int points = connectionLine.getPointCount();
      drawArrow(canvas, zoomFactor, userPreferenceFactor, connectionLine.getPN(points - 2), connectionLine.getPN(points - 1), false);
    }
  }

  @Override
  protected void drawSourceArrow(Graphics2D canvas, ArrowHead.Direction arrowDirection) {
    // The cast requires that this renderer is only attached to Association elements.
    Association association = (Association) this.getDrawElement();
    BPMNAssociation bpmnAssociation = association.getModuleSpecificDataObject();
    // One draws only the target head, so the source head appears for Both alone.
    if (bpmnAssociation.isDirection(BPMNAssociationDirection.Both)) {
      Shape arrow = this.simpleArrowHead.getArrow(arrowDirection);
      canvas.draw(arrow);
    }
  }

  @Override
  protected void drawTargetArrow(Graphics2D canvas, ArrowHead.Direction arrowDirection) {
    Association association = (Association) this.getDrawElement();
    BPMNAssociation bpmnAssociation = association.getModuleSpecificDataObject();
    // Any other direction draws no target head.
    if (bpmnAssociation.isDirection(BPMNAssociationDirection.One) || bpmnAssociation.isDirection(BPMNAssociationDirection.Both)) {
      Shape arrow = this.simpleArrowHead.getArrow(arrowDirection);
      canvas.draw(arrow);
    }
  }
}
