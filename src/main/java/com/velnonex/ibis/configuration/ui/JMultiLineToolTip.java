/*
 * Tool tip whose private UI lays out plain text through MultiLineLabelUI. One reused JLabel copies
 * the tool tip's text, font, colour, border and size before each size query or paint. HTML text
 * falls back to BasicToolTipUI.
 */
package com.velnonex.ibis.configuration.ui;

import com.velnonex.ibis.configuration.ui.labels.MultiLineLabelUI;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.plaf.basic.BasicToolTipUI;

/**
 * Tool tip that shows its text in several rows, one per "\n". HTML text is shown as usual.
 */
public class JMultiLineToolTip extends JToolTip {

	public JMultiLineToolTip() {
		setUI(new MultiLineToolTipUI());
	}

	@Override
	public void updateUI() {
		// Keeps the custom UI when the look and feel changes; without this check the inherited
		// updateUI would replace it with the default tool tip UI.
		if (!(getUI() instanceof MultiLineToolTipUI)) {
			super.updateUI();
		}
	}

	private static class MultiLineToolTipUI extends BasicToolTipUI {

		private final JLabel renderer = new JLabel();
		private final MultiLineLabelUI labelUI = new MultiLineLabelUI();

		private boolean isHtml(JComponent c) {
			String text = ((JToolTip) c).getTipText();
			// Tests the first six characters ignoring case, so "<HTML>" also counts as HTML.
			return text != null && text.regionMatches(true, 0, "<html>", 0, 6);
		}

		private JLabel prepare(JComponent c) {
			renderer.setText(((JToolTip) c).getTipText());
			renderer.setFont(c.getFont());
			renderer.setForeground(c.getForeground());
			renderer.setBorder(c.getBorder());
			// Giving the label the tool tip's size lets the label UI lay out the rows within the
			// tool tip's current bounds.
			renderer.setSize(c.getSize());
			return renderer;
		}

		@Override
		public Dimension getPreferredSize(JComponent c) {
			return isHtml(c) ? super.getPreferredSize(c) : labelUI.getPreferredSize(prepare(c));
		}

		@Override
		public void paint(Graphics g, JComponent c) {
			if (isHtml(c)) {
				super.paint(g, c);
			} else {
				labelUI.paint(g, prepare(c));
			}
		}
	}
}
