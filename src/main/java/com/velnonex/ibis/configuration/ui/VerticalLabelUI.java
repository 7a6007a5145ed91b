/*
 * Label UI that swaps the preferred width and height of the horizontal layout and paints the text
 * into a rotated copy of the graphics, centred in the label's inner area. Only the text is
 * painted, never an icon.
 */
package com.velnonex.ibis.configuration.ui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * Label UI that paints the text turned by a quarter: read from bottom to top, or from top to
 * bottom when clockwise. The label's width and height swap accordingly.
 */
public class VerticalLabelUI extends BasicLabelUI {

	private final boolean clockwise;

	public VerticalLabelUI(boolean clockwise) {
		this.clockwise = clockwise;
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		Dimension d = super.getPreferredSize(c);
		// The base class computes the unrotated size, so a label 80 wide and 16 high asks for 16
		// by 80.
		return new Dimension(d.height, d.width);
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		JLabel label = (JLabel) c;
		String text = label.getText();
		if (text == null || text.isEmpty()) {
			return;
		}
		// The rotation is done on a copy so the caller's graphics keep their transform; the copy
		// is disposed in the finally block.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setFont(label.getFont());
			FontMetrics fm = g2.getFontMetrics();
			Insets insets = label.getInsets();
			int length = c.getHeight() - insets.top - insets.bottom;
			int thickness = c.getWidth() - insets.left - insets.right;
			// the text is centred along the label and across it
			int along = Math.max(0, (length - fm.stringWidth(text)) / 2);
			// Centres the line height across the label and moves to the baseline. For example,
			// thickness 20, line height 14 and ascent 11 give 3 + 11 = 14.
			int across = (thickness - fm.getHeight()) / 2 + fm.getAscent();
			if (clockwise) {
				// Clockwise: the origin moves to the top-right inner corner, then a quarter turn
				// makes the text run downwards.
				g2.translate(insets.left + thickness, insets.top);
				g2.rotate(Math.PI / 2);
			} else {
				// Otherwise the origin moves to the bottom-left inner corner and the turn goes the
				// other way, so the text runs upwards.
				g2.translate(insets.left, insets.top + length);
				g2.rotate(-Math.PI / 2);
			}
			if (label.isEnabled()) {
				paintEnabledText(label, g2, text, along, across);
			} else {
				paintDisabledText(label, g2, text, along, across);
			}
		} finally {
			g2.dispose();
		}
	}
}
