/*
 * Renders an image-based draw element by painting an SVG. setContext must run before
 * paintDrawElement: it casts the element to ImageDrawElement and builds the painter from its image
 * name. Painting then draws that SVG at the element's width and height, offset by the renderer's
 * expansion.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.generalshapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;

import java.awt.Graphics2D;

public class BasicSVGRenderer extends DefaultDrawElementRenderer
{
	private SvgPainter svgPainter;

	@Override
	public void setContext(DrawSurface drawSurface, DrawElement drawElement) {
		super.setContext(drawSurface, drawElement);

		ImageDrawElement velnonexDrawElement = (ImageDrawElement) drawElement;
		// The painter is rebuilt each time the context changes, so it always matches the current
		// element's image. Any element that is not an ImageDrawElement fails the cast above.
		svgPainter = SvgUtil.createSvgPainter(velnonexDrawElement.getImageName());
	}

	@Override
	public void paintDrawElement(Graphics2D g)
	{
		ImageDrawElement velnonexDrawElement = (ImageDrawElement) getDrawElement();

		// Width and height are truncated to whole pixels, so a width of 40.9 paints as 40.
		int w = (int) velnonexDrawElement.getWidth();
		int h = (int) velnonexDrawElement.getHeight();

		int expand = getExpansion();

		// shift the painting origin by the renderer's expansion
		g.translate(expand, expand);
		{
			// let primary painter paint the drawElement
			svgPainter.paint(g, w, h);
		}
		// Undoing the shift restores the original origin for whatever paints after this element.
		g.translate(-expand, -expand);
	}
}
