/*
 * Paints an SVG icon stretched to a rectangular element's width and height, shifted by the parent
 * renderer's expansion. When the parent's rendering hint is 1, it outlines the icon in the
 * workflow selection colour. The translation is undone at the end, so the Graphics2D transform is
 * left unchanged.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class ScopeHandlerRenderer {
	public void paint(Graphics2D g, DefaultDrawElementRenderer parentRenderer, SvgPainter svgPainter) {
		boolean isSelected = parentRenderer.getRenderingHint() == 1;
		RectangularDrawElement child = (RectangularDrawElement) parentRenderer.getDrawElement();
		Color paintColor = (isSelected) ? Colors.workflowSelectionColor : Color.black;
		double width = child.width;
		double height = child.height;
		double origin = parentRenderer.getExpansion();
		g.translate(origin, origin);

		svgPainter.paint(g, width, height);

		if (isSelected) {
			g.setColor(paintColor);
			Rectangle2D.Double border = new Rectangle2D.Double(0, 0, width, height);
			g.draw(border);
		}

		g.translate(-origin, -origin);
	}
}
