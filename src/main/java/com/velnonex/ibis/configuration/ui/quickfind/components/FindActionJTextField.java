package com.velnonex.ibis.configuration.ui.quickfind.components;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

/**
 * Text field for the main search component of the search action.
 *
 *
 */
public class FindActionJTextField extends JTextField {

	/**
	 * Class constructor.
	 */
	public FindActionJTextField() {
		setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		// Not opaque, so the panel's background shows behind the text.
		setOpaque(false);
		setFont(getFont().deriveFont(Font.PLAIN, 12));
	}

	@Override
	public Dimension getPreferredSize() {
		// Adds 4 px of width for the space after the left border. Height stays unchanged.
		Dimension ps = super.getPreferredSize();
		// adjust size to include "space" between the border and text
		ps.width = ps.width + 4;
		ps.height = ps.height + 0;
		return ps;
	}
}
