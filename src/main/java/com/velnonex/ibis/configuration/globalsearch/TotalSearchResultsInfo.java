/*
 * Status panel holding one label whose text is replaced through setValue.
 */
package com.velnonex.ibis.configuration.globalsearch;

import com.velnonex.ibis.configuration.fonts.FontManager;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;

import java.awt.FlowLayout;

import javax.swing.JLabel;

/**
 * status panel for GlobalSearch with configurable content
 *
 */
class TotalSearchResultsInfo extends IBISJPanel {

	private final JLabel label = new JLabel(""); //$NON-NLS-1$
	
	TotalSearchResultsInfo() {
        // A right-aligned FlowLayout with zero gaps keeps the label flush against the panel's
        // right edge.
        super(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        label.setFont(new FontManager().getSmallerFont(2));
        add(label);
	}

	void setValue(final String value) {
		label.setText(value);
	}

}
