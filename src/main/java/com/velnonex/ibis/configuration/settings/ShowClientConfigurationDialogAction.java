/*
 * Swing action that opens the client configuration dialog over a parent component and writes back
 * the user's changes only if the dialog was not cancelled.
 */
package com.velnonex.ibis.configuration.settings;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ShowClientConfigurationDialogAction extends AbstractToolsetAction {

	/**
	 * Built once from a single-character glyph scaled to 16x16 and shared by every instance of the
	 * action.
	 */
	private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(Character.toString('\uf013'), 16, 16);
	
	private final Component parent;
	
	public ShowClientConfigurationDialogAction(Component parent) {
		super(BasePanel.getLangString("Preferences"), ICON);
		this.parent = parent;
	}

	@Override
	public void perform(ActionEvent event) {
		ConfigurationDialog dialog = new ConfigurationDialog(parent);
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		dialog.setVisible(true);
		// Reading the cancel flag right after setVisible relies on setVisible returning only once
		// the dialog is closed.
		if(!dialog.isCanceled()) {
			dialog.storeChanges();
		}
	}

}
