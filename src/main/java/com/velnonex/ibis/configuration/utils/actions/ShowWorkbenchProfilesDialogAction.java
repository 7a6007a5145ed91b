/*
 * Toolset action that opens a new non-modal dialog for editing toolset profiles, owned by the
 * parent given at construction. Access follows the profile panel's static canAdd check, and the
 * menu text comes from this class's "actions" bundle under the DiagramProfiles key.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.configuration.profiles.toolset.ToolsetProfilePanel;
import com.velnonex.ibis.configuration.profiles.toolset.dialogs.ToolsetProfilesDialog;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.event.ActionEvent;

/**
 * Action that opens the dialog to edit the workbench profiles
 */
public class ShowWorkbenchProfilesDialogAction extends AbstractToolsetAction {

	private final transient ResourceManager bundle = ResourceManager.getInstance(ShowWorkbenchProfilesDialogAction.class, "actions");
	
	private final Component parent;

	public ShowWorkbenchProfilesDialogAction(Component parent) {
		super("");
		setName(getLangString("ShowWorkbenchProfilesDialogAction.DiagramProfiles"));
		this.parent = parent;
	}

	@Override
    protected String getLangString(String key) {
		return bundle.getString(key);
    }

	@Override
	public boolean canUseAction() {
		// Both the inherited check and ToolsetProfilePanel.canAdd must allow it, so users for whom
		// canAdd is false never reach the dialog.
		return super.canUseAction() && ToolsetProfilePanel.canAdd();
	}
	
	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		// Each call builds a fresh dialog; it is packed, set non-modal and positioned relative to
		// its owner before becoming visible.
		ToolsetProfilesDialog d = new ToolsetProfilesDialog(parent);
		d.pack();
		d.pack();
		d.setModal(false);
		d.setLocationRelativeToOwner();
		d.setVisible(true);
	}

}
