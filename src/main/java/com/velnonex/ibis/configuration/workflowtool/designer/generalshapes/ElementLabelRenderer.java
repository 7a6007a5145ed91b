/*
 * Lays out and paints the label of a labeled draw element. getUserComponent fills one reused
 * MultilineDiagramLabel with the parent's label text, font and color. getDecoratedBounds then
 * sizes the ElementLabel to that component plus the expansion on each side. It places the label
 * either at the stored offset from the parent's center or on the side of the parent named by its
 * label location. Without text, the bounds collapse to zero and paintDrawElement draws nothing.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.generalshapes;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableFontStyleElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.MultilineDiagramLabel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public class ElementLabelRenderer extends DefaultDrawElementRenderer {

	/**
	 * One component serves every call; getUserComponent sets its text, font and color together
	 * each time, so no value is left over from an earlier label.
	 */
	private final MultilineDiagramLabel reusedComponent = new MultilineDiagramLabel();

	private static final Border SELECTION_BORDER = BorderFactory.createLineBorder(Colors.moverSelectionColor);

	@Override
	protected Border getSelectionBorder() {
		return SELECTION_BORDER;
	}

	@Override
	public Rectangle2D getDecoratedBounds(Rectangle2D rcBounds) {
		ElementLabel elementLabel = (ElementLabel) getDrawElement();
		MultilineDiagramLabel multilineLabel = (MultilineDiagramLabel) getUserComponent();
		Rectangle2D bounds = rcBounds;
		if (multilineLabel != null) {
			DrawElement parentDrawElement = elementLabel.getParent();
			ExtBounds parentBounds = parentDrawElement.getExtBounds();
			// A stored offset, set by moving the label, takes precedence over the parent's
			// labelLocation.
			Point deltaFromParent = elementLabel.getDeltaFromParent();
			if (deltaFromParent != null) {
				double newLabelWidth = multilineLabel.getWidth() + (2 * getExpansion());
				double newLabelHeight = multilineLabel.getHeight() + (2 * getExpansion());
				// Example: parent center (200, 100), offset (0, -40) and an 80x20 label give x =
				// 160 and y = 50, so the label's center lands at (200, 60).
				double newLabelX = parentBounds.centerX + deltaFromParent.getX() - newLabelWidth / 2d;
				double newLabelY = parentBounds.centerY + deltaFromParent.getY() - newLabelHeight / 2d;
				elementLabel.setBounds(newLabelX, newLabelY, newLabelWidth, newLabelHeight);
			} else {
				// Without an offset the parent is cast to LabeledDrawElement to read where its
				// label belongs.
				ElementLabelLocation labelLocation = ((LabeledDrawElement) parentDrawElement).getLabelLocation();
				double newLabelWidth = multilineLabel.getWidth() + (2 * getExpansion());
				double newLabelHeight = multilineLabel.getHeight() + (2 * getExpansion());
				double newLabelX;
				double newLabelY;

				// ElementLabelLocation does not override equals, so this compares identity and
				// relies on readResolve for deserialized values; null or any other instance falls
				// to the final branch.
				if (Objects.equals(labelLocation, ElementLabelLocation.TOP)) {
					newLabelX = parentBounds.centerX - newLabelWidth / 2d;
					// TOP: the label's bottom edge touches the parent's top edge; with parent y =
					// 50 and a 20-high label, y = 30.
					newLabelY = parentBounds.y - newLabelHeight;
				} else if(Objects.equals(labelLocation, ElementLabelLocation.TOP_INSIDE)){
					newLabelX = parentBounds.centerX - newLabelWidth / 2d;
					// TOP_INSIDE: the top edges coincide, so the label overlaps the upper part of
					// the parent.
					newLabelY = parentBounds.y + 0.0;
				} else if (Objects.equals(labelLocation, ElementLabelLocation.BOTTOM)) {
					newLabelX = parentBounds.centerX - newLabelWidth / 2d;
					newLabelY = parentBounds.y + parentBounds.height;
				} else if (Objects.equals(labelLocation, ElementLabelLocation.LEFT)){
					// LEFT: the label's right edge touches the parent's left edge, centered
					// vertically.
					newLabelX = parentBounds.x - newLabelWidth;
					newLabelY = parentBounds.centerY - newLabelHeight / 2d;
				}else {
					// RIGHT and every unmatched location: the label's left edge touches the
					// parent's right edge.
					newLabelX = parentBounds.x + parentBounds.width;
					newLabelY = parentBounds.centerY - newLabelHeight / 2d;
				}
				elementLabel.setBounds(newLabelX, newLabelY, newLabelWidth, newLabelHeight);
			}
			bounds = elementLabel.getBounds2D(bounds);
		} else {
			bounds = elementLabel.getBounds2D(bounds);
			elementLabel.setBounds(0.0, 0.0, 0.0, 0.0);
			// The returned rectangle and the element are both zero-sized, so an empty label
			// occupies no space.
			bounds.setFrame(0.0, 0.0, 0.0, 0.0);
		}
		return bounds;
	}

	@Override
	public Component getUserComponent() {
		String label = getLabel();
		if (StringUtil.isSet(label)) {
			ElementLabel elementLabel = (ElementLabel) getDrawElement();
			DrawElement parent = elementLabel.getParent();
			// Only parents that expose a changeable font give their own font and color; all others
			// get the default font in black.
			if (parent instanceof ChangeableFontStyleElement) {
				ChangeableFontStyleElement changeableFontStyleElement = (ChangeableFontStyleElement) parent;
				reusedComponent.setFont(FontsCache.getFont(changeableFontStyleElement.getChangeableFont()));
				reusedComponent.setForeground(changeableFontStyleElement.getChangeableFont().getColor());
			} else {
				reusedComponent.setFont(FontsCache.getDefaultFont());
				reusedComponent.setForeground(Color.black);
			}
			reusedComponent.setText(label);
			return reusedComponent;
		} else {
			return null;
		}
	}

	@Override
	protected String getLabel() {
		ElementLabel elementLabel = (ElementLabel) getDrawElement();
		DrawElement parent = elementLabel.getParent();
		return getLabel(parent);
	}

	@Override
	public void paintDrawElement(Graphics2D g) {
		Component userComponent = getUserComponent();
		if (userComponent != null) {
			ElementLabel elementLabel = (ElementLabel) getDrawElement();
			int x = 0;
			int y = 0;
			// Unlike the connection line label, no background is filled, so the text is drawn
			// straight over the diagram.
			int drawElementWidth = (int) elementLabel.width;
			int drawElementHeight = (int) elementLabel.height;
			g.translate(x, y);
			userComponent.setBounds(0, 0, drawElementWidth, drawElementHeight);
			userComponent.paint(g);
			g.translate(-x, -y);
		}
	}
}
