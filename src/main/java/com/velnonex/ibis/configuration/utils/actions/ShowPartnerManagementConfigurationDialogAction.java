/*
 * Toolset action, restricted to system administrators, that opens the shared XML configuration
 * editor dialog for the partner management configuration. The same key,
 * "OpenPartnermanagementConfig", serves as the label lookup and as the identifier passed to the
 * editor dialog, with the constructor's component as parent.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ConfigurationXmlEditorDialog;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

/**
 * Action to open the partner management configuration
 */
public class ShowPartnerManagementConfigurationDialogAction extends AbstractToolsetAction {

	/**
	 * Shared 13 by 13 icon, created once at class load from the image server.
	 */
	private final static ImageIcon ICON = ImageServer.getInstance().getScaledImageIcon(Character.toString((char) 0xf4c4), 13, 13);
	private final Component parent;
	
	public ShowPartnerManagementConfigurationDialogAction(Component parent) {
		super(BasePanel.getLangString("OpenPartnermanagementConfig"), ICON);
		this.parent = parent;
	}
	
	@Override
	public boolean canUseAction() {
		// Returns true only when the inherited check passes and the current user is a system
		// administrator.
		return super.canUseAction() && CurrentUser.isSystemAdministrator();
	}
	
	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		ConfigurationXmlEditorDialog.openDialog("OpenPartnermanagementConfig", parent);
	}

}
