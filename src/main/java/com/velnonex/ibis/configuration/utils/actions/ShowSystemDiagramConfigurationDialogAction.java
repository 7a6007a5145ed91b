/*
 * Toolset action, available only to system administrators, that opens the shared XML configuration
 * editor dialog for the system diagram configuration under the parent given at construction. The
 * label comes from this class's own resource bundle, while the editor is chosen by the separate
 * key "OpenSystemdiagramConfig".
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.ConfigurationXmlEditorDialog;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.event.ActionEvent;

/**
 * Action to open the system diagram configuration window.
 */
public class ShowSystemDiagramConfigurationDialogAction extends AbstractToolsetAction {

	private final transient ResourceManager bundle = ResourceManager.getInstance(ShowSystemDiagramConfigurationDialogAction.class, "actions");
	
	private final Component parent;

	public ShowSystemDiagramConfigurationDialogAction(Component parent) {
		super("");
		// The super call gets an empty name because the bundle read by getLangString is an
		// instance field and is only usable once the super call has returned.
		setName(getLangString("ShowSystemDiagramConfigurationDialogAction.OpenEditor"));
		this.parent = parent;
	}

	@Override
    protected String getLangString(String key) {
		return bundle.getString(key);
    }

	@Override
	public boolean canUseAction() {
		return super.canUseAction() && CurrentUser.isSystemAdministrator();
	}
	
	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		// This key selects the configuration the editor opens and is distinct from the label key
		// used in the constructor.
		ConfigurationXmlEditorDialog.openDialog("OpenSystemdiagramConfig", parent);
	}

}
