/*
 * Transparent panel that paints a light white veil and shows the wait cursor. Its input listeners,
 * and the focus it takes when shown, keep mouse and key events from the components beneath.
 */
package com.velnonex.ibis.configuration.utils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.JPanel;

/**
 * Glass pane of the main window while a long runner blocks it: it shows the wait cursor, greys
 * the window slightly and takes all mouse and key input, so nothing beneath can be used.
 */
public class LongRunnerGlassPane extends JPanel {

	/**
	 * White with an alpha of 60 out of 255, so the window stays visible beneath.
	 */
	private static final Color VEIL = new Color(255, 255, 255, 60);

	public LongRunnerGlassPane() {
		setOpaque(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// listeners that consume the input keep it from the components beneath
		addMouseListener(new MouseAdapter() {
		});
		addMouseMotionListener(new MouseAdapter() {
		});
		addKeyListener(new KeyAdapter() {
		});
		// Tab and the other traversal keys reach the key listener instead of moving the focus out
		// of the pane.
		setFocusTraversalKeysEnabled(false);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			// Taking the focus lets the key listener receive key input while the pane is shown.
			requestFocusInWindow();
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(VEIL);
		g.fillRect(0, 0, getWidth(), getHeight());
	}
}
