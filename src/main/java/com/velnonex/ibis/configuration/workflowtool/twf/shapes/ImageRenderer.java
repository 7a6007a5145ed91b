/*
 * Paints a fixed linking icon scaled to the width and height of an ImageDrawElement, after moving
 * the graphics origin by the renderer's expansion. Elements of any other type draw nothing.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ImageDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;

import java.awt.Graphics2D;

public class ImageRenderer extends DefaultDrawElementRenderer {
	
	private static final SvgPainter svgPainter = SvgUtil.createSvgPainterWithWarning("16x16/linking.svg");
	
	@Override
	public void setContext(DrawSurface drawSurface, DrawElement drawElement)
	{
		super.setContext(drawSurface, drawElement);
	}
	
	public ImageRenderer()
	{
		super(true);
	}

	@Override
	public void paintDrawElement(Graphics2D g)
	{
		// Only ImageDrawElement instances are painted, so the cast below cannot fail.
		if (getDrawElement() instanceof ImageDrawElement) {
			ImageDrawElement imageDrawElement = (ImageDrawElement) getDrawElement();
			int drawElementWidth = (int) imageDrawElement.getWidth();
			int drawElementHeight = (int) imageDrawElement.getHeight();
			
			int x = (getWidth() - drawElementWidth) / 2;
			int y = (getHeight() - drawElementHeight) / 2;
			
			final int originX = getExpansion();
			final int originY = getExpansion();
			// The icon is painted at the element's own size inside the expanded area; translating
			// back restores g for the caller.
			g.translate(originX, originY);
			svgPainter.paint(g, drawElementWidth, drawElementHeight);
			g.translate(-originX, -originY);
		}
	}
}
