/*
 * The " ... " edit button of the complex property editor, with zero margin and a localized tooltip
 * registered for hovering.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.Insets;

import javax.swing.ToolTipManager;

@SuppressWarnings("serial")
public class ComplexEditButton extends IBISJButton {
	
	public ComplexEditButton() {
		super(" ... ");
		setMargin(new Insets(0, 0, 0, 0));
		setToolTipText(BasePanel.getLangString("PropertySheetPanelEditButton"));
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	@Override
	public String getComponentName() {
		return "ComplexEdit";
	}
}
