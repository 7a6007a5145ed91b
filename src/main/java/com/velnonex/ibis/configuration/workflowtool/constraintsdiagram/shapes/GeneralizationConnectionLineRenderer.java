/*
 * Draws generalization lines without a label and with a hollow target arrowhead. The line routing
 * comes from the constraints-diagram renderer.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.ArrowHead;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;

public class GeneralizationConnectionLineRenderer extends ConstraintsDiagramConnectionLineRenderer {
	
	/**
	 * The empty override means generalization lines never show a label, even when one is set.
	 */
	@Override
	protected void drawLabel(Graphics2D g, double dx, double dy, ConnectionLine connectionLine) {
		// no label
	}

	@Override
	protected void drawTargetArrow(Graphics2D g, ArrowHead.Direction arrowDirection) {
		Shape arrow = defaultArrowRenderer.getArrow(arrowDirection);
		Color oldColor = g.getColor();
		// The arrowhead is filled white and then outlined in the original color, which gives a
		// hollow head. The color is restored before drawing the outline.
		g.setColor(Color.white);
		g.fill(arrow);
		g.setColor(oldColor);
		g.draw(arrow);
	}
	
}
