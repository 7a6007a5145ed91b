package com.velnonex.ibis.configuration.ui.quickfind.components;

import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;

/**
 * Panel for the part of the search field containing the <b>Search:</b> label.
 *
 *
 */
public class FindActionJSearchPanel extends IBISJPanel {

	/**
	 * Class constructor.
	 */
	public FindActionJSearchPanel() {

		// Layout components left to right.
		setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		// Lemon background.
		setBackground(new Color(255, 250, 225));

		// Empty border
		setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));

		// Set the label to bold.
		IBISJLabel label = new IBISJLabel(BasePanel.getLangString("quickfind.search"));
		// Bold at 12 pt. The search text field is added after this label by
		// AbstractQuickFindAction, so it sits to the right with no gap.
		label.setFont(label.getFont().deriveFont(Font.BOLD, 12));
		add(label);
	}
}
