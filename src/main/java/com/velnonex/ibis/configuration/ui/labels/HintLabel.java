/*
 * Wraps GradientDescriptionPanel as a hint text label whose text goes to setDescription, with an
 * optional red error style.
 */
package com.velnonex.ibis.configuration.ui.labels;

import com.velnonex.ibis.configuration.ui.dialog.GradientDescriptionPanel;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JLabel;

/**
 * Label for displaying hints or descriptions of anything.
 */
public class HintLabel extends GradientDescriptionPanel {

	private static final long serialVersionUID = 1L;
	
	public HintLabel() {
		super("", 5, false);
	}

	public HintLabel(String text) {
		this();
		setText(text);
	}

	public HintLabel(JLabel jLabel) {
		this();
		add(jLabel);
	}

	public void setText(String text) {
		setDescription(text);
	}

	public void setStyleForErrorText() {
		setStyle(12.0F, Color.red);
	}

	
	@Override
	public Dimension getPreferredSize() {
		// Keeps the superclass height but reports a width of only 10, so the label never asks its
		// layout for the full width of its text.
		return new Dimension(10, (int) super.getPreferredSize().getHeight());
	}
	@Override
	public String getComponentName() {
		return "HintLabel";
	}
}
