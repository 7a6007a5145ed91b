/*
 * Paints an EL shape as a filled rectangle with a border. The border colour depends on the
 * rendering hint, and the graphics translation and stroke are put back afterwards.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class ELDrawElementRenderer extends DefaultDrawElementRenderer {

	public ELDrawElementRenderer() {
		super(true);
	}

	@Override
	public void paintDrawElement(Graphics2D g) {
		// Shifts the origin by the expansion so the shape is drawn at 0,0 inside the area grown by
		// the renderer.
		int origin = getExpansion();
		g.translate(origin, origin);

		ELDrawElement elDrawElement = (ELDrawElement) getDrawElement();

		// Casting to int cuts off fractions: a width of 40.7 is painted as 40.
		int width = (int) elDrawElement.getWidth();
		int height = (int) elDrawElement.getHeight();

		g.setColor(elDrawElement.getChangeableBackgroundColor().getColor(getDrawSurface(), elDrawElement));
		g.fillRect(0, 0, width, height);

		// The stroke is saved and restored afterwards, so the border style does not carry over
		// into later painting.
		Stroke oldStroke = g.getStroke();
		g.setStroke(elDrawElement.getChangeableBorderType().getStroke());
		g.setColor(getBorderColor(elDrawElement));
		g.drawRect(0, 0, width, height);
		g.setStroke(oldStroke);

		// Undoes the translation so that later painting on g uses the original origin.
		g.translate(-origin, -origin);
	}

	protected Color getBorderColor(ELDrawElement elDrawElement) {
		Color paintColor;
		// rendering hint 1: selected, 2: hovered
		if (getRenderingHint() == 1) {
			paintColor = Colors.workflowSelectionColor;
		} else if (getRenderingHint() == 2) {
			paintColor = Colors.workflowHoverColor;
		} else {
			paintColor = elDrawElement.getChangeableBorderColor().getColor();
		}
		return paintColor;
	}
}
