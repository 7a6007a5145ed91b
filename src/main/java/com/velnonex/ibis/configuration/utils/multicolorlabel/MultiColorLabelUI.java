/*
 * Label UI that, when a MultiColorLabel has ranges, draws its enabled text one character at a
 * time. Each character gets the foreground of its ranges, with their background filled behind it.
 */
package com.velnonex.ibis.configuration.utils.multicolorlabel;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * Paints the text of a {@link MultiColorLabel} character by character in the colors of its
 * ranges.
 */
public class MultiColorLabelUI extends BasicLabelUI {

	@Override
	protected void paintEnabledText(JLabel l, Graphics g, String s, int textX, int textY) {
		// Other labels, and labels without ranges, keep the standard painting.
		if (!(l instanceof MultiColorLabel) || ((MultiColorLabel) l).getColorRanges().isEmpty()) {
			super.paintEnabledText(l, g, s, textX, textY);
			return;
		}
		MultiColorLabel label = (MultiColorLabel) l;
		FontMetrics fm = g.getFontMetrics();
		int x = textX;
		for (int i = 0; i < s.length(); i++) {
			Color foreground = label.getForeground();
			Color background = null;
			for (MultiColorLabel.ColorRange range : label.getColorRanges()) {
				if (i >= range.start && i <= range.end) {
					// Every range that contains i is applied in order, so the last one wins; a
					// null foreground keeps the earlier color, while a null background clears one
					// set by an earlier range.
					foreground = range.foreground != null ? range.foreground : foreground;
					background = range.background;
				}
			}
			String c = s.substring(i, i + 1);
			int w = fm.stringWidth(c);
			if (background != null) {
				g.setColor(background);
				// textY is the baseline, so the fill starts at textY minus the ascent and spans
				// one line height.
				g.fillRect(x, textY - fm.getAscent(), w, fm.getHeight());
			}
			g.setColor(foreground);
			g.drawString(c, x, textY);
			x += w;
		}
	}
}
