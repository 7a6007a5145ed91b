package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.Insets;

import javax.swing.ToolTipManager;

/**
 * <p>
 * Button for the complex editor panel to open a new complex property dialog.
 * </p>
 */
public class ComplexOpenButton extends IBISJButton {

	/**
	 * Creates the new button
	 */
	public ComplexOpenButton() {

		super(ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_host_16.png"));
		this.setMargin(new Insets(1, 1, 1, 1));
		this.setToolTipText(BasePanel.getLangString("PropertySheetPanelOpenButton"));
        ToolTipManager.sharedInstance().registerComponent(this);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see IBISComponent#getComponentName()
	 */
	public String getComponentName() {
		return "ComplexOpen";
	}

}
