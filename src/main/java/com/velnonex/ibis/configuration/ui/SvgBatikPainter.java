/*
 * Parses an SVG file once in the constructor into a Batik graphics node, and later paints that
 * node on any Graphics2D, scaled evenly to fit a given box. Loading and parsing errors come out of
 * the constructor; paint only transforms and draws.
 */
package com.velnonex.ibis.configuration.ui;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.net.URL;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.svg.SVGDocument;

/**
 * Paints an SVG image with Batik, scaled into the size it is painted at.
 */
public class SvgBatikPainter {

	private final GraphicsNode graphicsNode;

	public SvgBatikPainter(URL svgURL) throws IOException {
		SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
		SVGDocument document = factory.createSVGDocument(svgURL.toString());
		BridgeContext context = new BridgeContext(new UserAgentAdapter());
		// Only the built node tree is kept; the document and the bridge context are not stored in
		// fields.
		graphicsNode = new GVTBuilder().build(context, document);
	}

	/**
	 * Paints the image into the box from the current origin of the graphics to width and height,
	 * keeping its proportions.
	 */
	public void paint(Graphics2D g, double width, double height) {
		Rectangle2D bounds = graphicsNode.getPrimitiveBounds();
		if (bounds == null || bounds.getWidth() <= 0 || bounds.getHeight() <= 0) {
			return;
		}
		// Taking the smaller ratio keeps the proportions. For example, bounds of 100x50 drawn into
		// 40x40 give a scale of 0.4, so the image ends up 40x20.
		double scale = Math.min(width / bounds.getWidth(), height / bounds.getHeight());
		AffineTransform old = g.getTransform();
		g.scale(scale, scale);
		// The translate comes after the scale, so it works in the image's own units and moves the
		// top-left corner of the bounds to the origin.
		g.translate(-bounds.getX(), -bounds.getY());
		graphicsNode.paint(g);
		// Restoring the saved transform leaves g as the caller passed it in.
		g.setTransform(old);
	}
}
