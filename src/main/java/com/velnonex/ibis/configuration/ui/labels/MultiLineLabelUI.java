/*
 * Splits the label text at each newline, then sizes the label to the widest row and one font
 * height per row. paint places the block of rows by the vertical alignment and each row by the
 * horizontal alignment, then draws each row with BasicLabelUI's enabled or disabled text painting.
 */
package com.velnonex.ibis.configuration.ui.labels;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * Label UI that paints the text of a label as several rows, one per "\n". Each row is aligned by
 * the label's horizontal alignment; the block of rows by its vertical alignment. The icon is not
 * painted.
 */
public class MultiLineLabelUI extends BasicLabelUI {

	private static String[] rows(JLabel label) {
		String text = label.getText();
		// A limit of -1 keeps trailing empty strings, so "a\nb\n" gives three rows, the last one
		// blank. Null or empty text gives no rows at all.
		return text == null || text.isEmpty() ? new String[0] : text.split("\n", -1);
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		JLabel label = (JLabel) c;
		FontMetrics fm = label.getFontMetrics(label.getFont());
		String[] rows = rows(label);
		int width = 0;
		for (String row : rows) {
			width = Math.max(width, fm.stringWidth(row));
		}
		Insets insets = label.getInsets();
		// With zero rows the size is just the insets.
		return new Dimension(width + insets.left + insets.right,
				fm.getHeight() * rows.length + insets.top + insets.bottom);
	}

	@Override
	public Dimension getMinimumSize(JComponent c) {
		// Making the minimum equal to the preferred size keeps layouts from squeezing the label
		// below its text.
		return getPreferredSize(c);
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		JLabel label = (JLabel) c;
		FontMetrics fm = label.getFontMetrics(label.getFont());
		g.setFont(label.getFont());
		Insets insets = label.getInsets();
		int width = label.getWidth() - insets.left - insets.right;
		int height = label.getHeight() - insets.top - insets.bottom;
		String[] rows = rows(label);
		int blockHeight = fm.getHeight() * rows.length;
		int y = insets.top;
		// Example: inner height 60, font height 15, two rows, so the block is 30 high. CENTER
		// starts at top + 15 and BOTTOM at top + 30; any other alignment starts at the top.
		if (label.getVerticalAlignment() == SwingConstants.CENTER) {
			y += (height - blockHeight) / 2;
		} else if (label.getVerticalAlignment() == SwingConstants.BOTTOM) {
			y += height - blockHeight;
		}
		for (String row : rows) {
			int rowWidth = fm.stringWidth(row);
			int x = insets.left;
			int alignment = label.getHorizontalAlignment();
			if (alignment == SwingConstants.CENTER) {
				x += (width - rowWidth) / 2;
			} else if (alignment == SwingConstants.RIGHT || alignment == SwingConstants.TRAILING) {
				x += width - rowWidth;
			}
			if (label.isEnabled()) {
				// The baseline is the row top plus the font ascent.
				paintEnabledText(label, g, row, x, y + fm.getAscent());
			} else {
				paintDisabledText(label, g, row, x, y + fm.getAscent());
			}
			y += fm.getHeight();
		}
	}
}
