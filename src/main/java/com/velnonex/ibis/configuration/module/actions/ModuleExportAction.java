/*
 * Offers an export action for the modules returned by a subclass, which opens the export wizard on
 * those nodes. It is enabled only for a non-empty selection in which ModuleHelper allows exporting
 * every node.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.exports.module.ExportModuleWizard;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.List;

public abstract class ModuleExportAction extends AbstractToolsetAction {

	public ModuleExportAction() {
		super(BasePanel.getLangString("ModuleExportMenu"));
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		List<ModuleTreeNode> moduleTreeNodes = this.getSelectedModuleNodes();
		// An empty selection returns without opening a wizard.
		if (moduleTreeNodes.isEmpty()) {
			return;
		}
		ExportModuleWizard wizard = new ExportModuleWizard(moduleTreeNodes);
		wizard.showWizard();
	}
	/**
	 * Returns the local module ModuleTreeNodes to be exported.
	 * @return local module ModuleTreeNodes to be exported
	 */
	public abstract List<ModuleTreeNode> getSelectedModuleNodes();

	@Override
	public boolean canPerform() {
		if (super.canPerform()) {
			// The selection is fetched once for the emptiness check and again for the loop, so
			// both calls must return the same nodes.
			if (!getSelectedModuleNodes().isEmpty()) {
				List<ModuleTreeNode> nodes = getSelectedModuleNodes();
				for (ModuleTreeNode node : nodes){
					// A single node that cannot be exported disables the action for the whole
					// selection.
					if (! ModuleHelper.canExport(node)) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

}
