/*
 * Paints a diamond- or circle-shaped connection point for the draw element held by a parent
 * renderer. It draws a cached SVG icon centred in the element's box, then a selection outline when
 * the parent's rendering hint is 1, then a processing-status marker for the element's id taken
 * from the test panel. The parent renderer supplies the element, the expansion offset and the draw
 * surface. Painting therefore expects a DiamondDrawElement whose value is a
 * TechnicalWorkflowDrawElementValue, on a DrawPanelTechnicalWorkflowTestBase surface. If the icon
 * cannot be loaded, nothing is drawn.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.ProcessStatus;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.BPDSvgUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.DiamondDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModuleRenderer;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;

public class ScopeConnectionPointRenderer {
	private final static IBISTracer TRACER = IBISTracer.getTracer(ScopeConnectionPointRenderer.class);

	private static final double HALF_LENGTH = 2;

	private final DefaultDrawElementRenderer parentRenderer;
	private final String svgPath;
	private final ELChildRenderer.Form form;

	public ScopeConnectionPointRenderer(DefaultDrawElementRenderer parentRenderer, String svgPath, ELChildRenderer.Form form) {
		this.parentRenderer = parentRenderer;
		this.svgPath = svgPath;
		this.form = form;
	}

	/**
	 * Each translate is undone before the method returns, so the caller's Graphics2D transform is
	 * left as it was. The icon, the outline and the status marker are all drawn in the space
	 * shifted by the expansion offset.
	 */
	public void paint(Graphics2D g, Color paintColor) {
		SvgPainter svgPainter = getSvgPainter();
		if (svgPainter != null) {
			DiamondDrawElement child = (DiamondDrawElement) parentRenderer.getDrawElement();
			boolean isSelected = (parentRenderer.getRenderingHint() == 1);
			double width = child.width;
			double height = child.height;
			int origin = parentRenderer.getExpansion();
			g.translate(origin, origin);

			double imageWidth = svgPainter.getWidth();
			double imageHeight = svgPainter.getHeight();
			// Centres the icon in the element box: a 22-wide element with a 20-wide icon gives ix
			// 1, and the circle form adds one more pixel to make 2.
			double ix = ((form == ELChildRenderer.Form.CIRCLE ? 1 : 0) + (width - imageWidth) / 2);
			double iy = ((form == ELChildRenderer.Form.CIRCLE ? 1 : 0) + (height - imageHeight) / 2);
			g.translate(ix, iy);
			svgPainter.paint(g, imageWidth, imageHeight);
			g.translate(-ix, -iy);
			if (isSelected) {
				g.setColor(paintColor);
				if (form == ELChildRenderer.Form.CIRCLE) {
					// The circle's top-left corner follows the icon offset (ix, iy), not the
					// element's own corner.
					Ellipse2D circle = new Ellipse2D.Double(ix, iy, width, height);
					g.draw(circle);

				} else if (form == ELChildRenderer.Form.DIAMOND) {
					// Diamond selection frame.
					g.draw(getDiamondShape(width, height));
				}
			}

			// update image of running test
			TechnicalWorkflowDrawElementValue twfDrawElementValue = (TechnicalWorkflowDrawElementValue) child
					.getDrawElementValue();
			DrawPanelTechnicalWorkflowTestBase testPanel = (DrawPanelTechnicalWorkflowTestBase) parentRenderer
					.getDrawSurface();
			ProcessStatus testState = testPanel.getRunningPointTestState(twfDrawElementValue.getId());

			// draw the testState
			TechnicalWorkflowModuleRenderer.drawProcessingStatus(g, testState, (int) height - 6, -2, (int) width);

			// The expansion offset is removed only after the status marker, so the marker shares
			// the shifted space with the icon.
			g.translate(-origin, -origin);
		}
	}

	/**
	 * Creates and returns a diamond-form Shape.
	 */
	private static Shape getDiamondShape(double width, double height) {
		// The vertices sit at the edge midpoints, rounded up: a 21x21 box gives (11,0), (21,11),
		// (11,21) and (0,11).
		double halfWidth = Math.ceil(width / 2);
		double halfHeight = Math.ceil(height / 2);
		Path2D.Double path = new Path2D.Double();
		path.moveTo(halfWidth, 0);
		path.lineTo(width, halfHeight);
		path.lineTo(halfWidth, height);
		path.lineTo(0, halfHeight);
		path.closePath();
		return path;
	}

	/**
	 * A runtime exception from the cached lookup is logged with the path and turned into null,
	 * which paint treats as nothing to draw.
	 */
	private SvgPainter getSvgPainter() {
		SvgPainter result = null;
		try {
			result = BPDSvgUtil.getCachedSvgPainter(svgPath);
		} catch (RuntimeException ex) {
			TRACER.error("SVG file not found: " + svgPath, ex);
		}
		return result;
	}
}
