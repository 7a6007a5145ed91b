/*
 * Toolset action that opens a new non-modal plugin configuration dialog owned by the given parent
 * component. Its availability follows the plugin configuration panel's add permission rather than
 * a user role check.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.configuration.admin.PluginConfigPanel;
import com.velnonex.ibis.configuration.admin.dialogs.PluginConfigDialog;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.event.ActionEvent;

/**
 * Action to open the plugin configuration
 */
public class ShowPluginConfigurationDialogAction extends AbstractToolsetAction {

	private final Component parent;
	
	public ShowPluginConfigurationDialogAction(Component parent) {
		super(BasePanel.getLangString("PluginManager"));
		this.parent = parent;
	}
	
	@Override
	public boolean canUseAction() {
		// Allowed only when the inherited check and the static PluginConfigPanel.canAdd both
		// return true.
		return super.canUseAction() && PluginConfigPanel.canAdd();
	}
	
	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		// A new dialog instance per invocation, made non-modal before it is shown.
		PluginConfigDialog d = new PluginConfigDialog(parent);
		d.pack();
		d.pack();
		d.setModal(false);
		d.setLocationRelativeToOwner();
		d.setVisible(true);
	}

}
