/*
 * A non-editable, non-focusable, transparent JTextArea with word wrapping and the look and feel's
 * label font and colour, so it reads like a label that wraps. The component name is kept for
 * I_IBISComponent and mirrored into the AWT name.
 */
package com.velnonex.ibis.configuration.ui.labels;

import com.velnonex.ibis.configuration.ui.components.I_IBISComponent;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Read-only text that looks like a label and wraps its lines at word boundaries to the width it
 * is given.
 */
public class MultilineLabel extends JTextArea implements I_IBISComponent {

	private String componentName = "";

	public MultilineLabel() {
		this("");
	}

	public MultilineLabel(String text) {
		super(text);
		setEditable(false);
		setFocusable(false);
		setOpaque(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setBorder(null);
		setFont(UIManager.getFont("Label.font"));
		setForeground(UIManager.getColor("Label.foreground"));
	}

	@Override
	public String getComponentName() {
		return componentName;
	}

	@Override
	public void setComponentName(String componentName) {
		this.componentName = componentName;
		// setName makes Component.getName return the same value.
		setName(componentName);
	}
}
