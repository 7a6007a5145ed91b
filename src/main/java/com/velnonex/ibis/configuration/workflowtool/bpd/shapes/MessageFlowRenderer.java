/*
 * Draws the two ends of a message flow: a circled head at the source and an arrow head at the
 * target. Each head is filled white and then outlined in the graphics context's current color.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.ArrowHead;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.CircledArrowHead;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;

public class MessageFlowRenderer extends BaseBPDConnectionLineRenderer {

  private CircledArrowHead sourceArrowHead = new CircledArrowHead(6);
  private ArrowHead targetArrowHead = new ArrowHead(9.0F);

  @Override
  protected void drawSourceArrow(Graphics2D g, ArrowHead.Direction arrowDirection) {
    Shape arrow = sourceArrowHead.getArrow(arrowDirection);
    // The color is saved and restored so that the outline uses the line's color and later drawing
    // does not continue in white.
    Color oldColor = g.getColor();
    g.setColor(Color.white);
    g.fill(arrow);
    g.setColor(oldColor);
    g.draw(arrow);
  }

  @Override
  protected void drawTargetArrow(Graphics2D g, ArrowHead.Direction arrowDirection) {
    Shape arrow = targetArrowHead.getArrow(arrowDirection);
    Color oldColor = g.getColor();
    g.setColor(Color.white);
    g.fill(arrow);
    g.setColor(oldColor);
    g.draw(arrow);
  }
}
