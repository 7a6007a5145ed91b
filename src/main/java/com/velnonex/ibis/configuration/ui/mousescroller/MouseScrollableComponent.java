/*
 * Panel that fills itself with a JLayer wrapping the scroll pane, so the given MouseScrollableUI
 * gets its mouse events.
 */
package com.velnonex.ibis.configuration.ui.mousescroller;

import java.awt.BorderLayout;

import javax.swing.JLayer;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Holds a scroll pane whose view can also be moved by dragging it with the middle mouse button,
 * as {@link MouseScrollableUI} does.
 */
public class MouseScrollableComponent extends JPanel {

	public MouseScrollableComponent(JScrollPane scrollPane, MouseScrollableUI ui) {
		super(new BorderLayout());
		// The JLayer sends the mouse events of the scroll pane and all its children to the UI.
		add(new JLayer<>(scrollPane, ui), BorderLayout.CENTER);
	}
}
