/*
 * Button that runs the given action and then hands focus back to its text component.
 */
package com.velnonex.ibis.configuration.ui;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.text.JTextComponent;

/**
 * The button beside a text component that starts browsing for its value. After the action has
 * run, the focus goes back to the text component, because the button itself takes no focus.
 */
public class BrowseButton extends JButton {

	private final JTextComponent textComponent;

	public BrowseButton(JTextComponent textComponent, Action action) {
		super(action);
		this.textComponent = textComponent;
		// Requested on every action event of the button, so focus returns to the text component
		// however the button is triggered.
		addActionListener(e -> this.textComponent.requestFocusInWindow());
	}
}
