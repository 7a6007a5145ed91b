/*
 * A small icon button for the complex property editor's clear action, using the context-menu
 * delete icon, a tight margin and a localized tooltip.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.Insets;

import javax.swing.ToolTipManager;

@SuppressWarnings("serial")
public class ComplexClearButton extends IBISJButton {
	
	public ComplexClearButton() {
		super(ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_DELETE_16));
		setMargin(new Insets(1, 1, 1, 1));
		setToolTipText(BasePanel.getLangString("PropertySheetPanelDeleteButton"));
		ToolTipManager.sharedInstance().registerComponent(this);
	}
	
	/**
	 * The component name "ComplexClear" identifies this button among other IBIS components.
	 */
	@Override
	public String getComponentName() {
		return "ComplexClear";
	}
}
