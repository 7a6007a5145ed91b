/*
 * Lays out and paints the text attached to a labeled connection line. It sizes the label's draw
 * element around the center that the label reports, then paints a nearly opaque light box with the
 * multiline text inside. getUserComponent fills the text component from the parent line's label.
 * getDecoratedBounds and paintDrawElement both call it first, so a label that is not set gives a
 * zero-sized element and nothing is painted. One MultilineDiagramLabel and one center point are
 * reused across calls instead of being created each time.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.generalshapes;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.MultilineDiagramLabel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public class ConnectionLineLabelRenderer extends DefaultDrawElementRenderer {

	private static final Border SELECTION_BORDER = BorderFactory.createLineBorder(Colors.moverSelectionColor);
	/**
	 * Alpha 235 of 255 keeps the box nearly opaque, so whatever lies under the label shows only
	 * faintly.
	 */
	private static final Color BACKGROUND_COLOR = new Color(245, 245, 245, 235);
	/**
	 * Margin in pixels added on each side of the text, so width and height each grow by 4; a 60x14
	 * text gives a 64x18 element.
	 */
	private static final int EXPANSION_ON_SIDE = 2;

	private MultilineDiagramLabel reusedComponent = new MultilineDiagramLabel();
	/**
	 * Holds the last value returned by getCenter and is passed back into it on the next call; null
	 * means the label has no location yet.
	 */
	private Point2D reusableLabelCenter;

	@Override
	protected Border getSelectionBorder() {
		return SELECTION_BORDER;
	}

	@Override
	public Rectangle2D getDecoratedBounds(Rectangle2D rectangleBounds) {
		ConnectionLineLabel connectionLineLabel = (ConnectionLineLabel) getDrawElement();
		MultilineDiagramLabel multilineLabel = (MultilineDiagramLabel) getUserComponent();
		Rectangle2D bounds = rectangleBounds;
		if (multilineLabel != null) {
			// this checks whether the location of the label has been initiated
			this.reusableLabelCenter = connectionLineLabel.getCenter(this.reusableLabelCenter);
			if(this.reusableLabelCenter != null) {
				// the location is set, calculate the bounds from that
				double newWidth = multilineLabel.getWidth() + (EXPANSION_ON_SIDE * 2);
				double newHeight = multilineLabel.getHeight() + (EXPANSION_ON_SIDE * 2);
				// calculate the upper left corner from the center
				// and set the bounds to these values
				double newX = this.reusableLabelCenter.getX() - (newWidth / 2d);
				double newY = this.reusableLabelCenter.getY() - (newHeight / 2d);
				connectionLineLabel.setBounds(newX, newY, newWidth, newHeight);
			}
			// otherwise keep the bounds untouched that were set earlier
			bounds = connectionLineLabel.getBounds2D(rectangleBounds);
		} else {
			// Without text the element is collapsed, so it takes no space and cannot be hit or
			// selected by its bounds.
			connectionLineLabel.setBounds(0.0, 0.0, 0.0, 0.0);
			bounds.setFrame(0.0, 0.0, 0.0, 0.0);
		}
		return bounds;
		
	}

	@Override
	public Component getUserComponent() {
		String label = getLabel();
		if (StringUtil.isSet(label)) {
			// The text is handed to the component together with the surface's default graphics
			// rather than the graphics of the current paint call.
			Graphics2D g = getDrawSurface().getDefaultGraphics2D(null);
			reusedComponent.setText(g, label);
			return reusedComponent;
		} else {
			return null;
		}
	}

	@Override
	protected String getLabel() {
		ConnectionLineLabel connectionLineLabel = (ConnectionLineLabel) getDrawElement();
		LabeledConnectionLine connectionLine = connectionLineLabel.getParent();
		return getLabel(connectionLine);
	}
	
	@Override
	public void paintDrawElement(Graphics2D g) {
		Component userComponent = getUserComponent();
		if (userComponent != null) {
			ConnectionLineLabel connectionLineLabel = (ConnectionLineLabel) getDrawElement();
			// x and y are zero, so the translate pair below leaves the origin where it was.
			int x = 0;
			int y = 0;
			int drawElementWidth = (int) connectionLineLabel.width;
			int drawElementHeight = (int) connectionLineLabel.height;
			
			// background rectangle
			g.setColor(BACKGROUND_COLOR);
			g.fillRect(x, y, drawElementWidth, drawElementHeight);
			
			g.translate(x, y);
			// The component covers the whole element, margins included, and paints over the
			// background filled just above.
			userComponent.setBounds(0, 0, drawElementWidth, drawElementHeight);
			userComponent.paint(g);
			g.translate(-x, -y);
		}
	}

}
