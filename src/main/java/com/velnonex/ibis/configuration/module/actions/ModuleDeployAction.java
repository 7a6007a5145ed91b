/*
 * Offers a deploy action for the modules picked by a subclass, which opens the deployment wizard
 * on those nodes. Before the wizard is shown, perform resets the shared
 * DeploymentComponent.SOURCE_SELECTED_GROUP and, when the save-and-preselect option is off and all
 * nodes share one owner, passes that owner on through a new DeploymentComponent. canPerform
 * enables the action only when the selection is non-empty and ModuleHelper allows deploying every
 * node.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.wizards.deployments.module.ModuleDeploymentWizard;
import com.velnonex.ibis.configuration.wizards.deployments.panels.DeploymentComponent;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Deploys all selected modules.
 */
public abstract class ModuleDeployAction extends AbstractToolsetAction {

	private static final IBISTracer Tracer= IBISTracer.getTracer(ModuleDeployAction.class);
	public ModuleDeployAction() {
		// The menu label is looked up by the language key "ModuleDeploy".
		super(BasePanel.getLangString("ModuleDeploy"));
	}

	@Override
	public void perform(final ActionEvent event) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("perform: deploy modules");
		}

		List<ModuleTreeNode> moduleTreeNodes = this.getSelectedModuleNodes();
		// An empty selection opens no wizard, which also keeps setSourceSelectedGroup from reading
		// the first element of an empty list.
		if (moduleTreeNodes.isEmpty()) {
			return;
		}

		ModuleDeploymentWizard wizard = new ModuleDeploymentWizard(moduleTreeNodes);
		// The source group is set after the wizard is built but before it is shown, so the wizard
		// is displayed with the group already in place.
		setSourceSelectedGroup(moduleTreeNodes);
		wizard.showWizard();
	}

	private void setSourceSelectedGroup(final List<ModuleTreeNode> treeNodes) {
		boolean isSaveAndPreselectDeploymentEnabled = WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.SaveAndPreselectDeployment);
		// The static group is cleared on every call so a group chosen in an earlier run does not
		// carry over when the conditions below do not hold.
		DeploymentComponent.SOURCE_SELECTED_GROUP = "";

		if (!isSaveAndPreselectDeploymentEnabled && treeNodes != null) {
			String  ownerName = treeNodes.get(0).getOwnerName();
			WorkflowAndModuleOwner owner = treeNodes.get(0).getOwner();
			// The group is set only when every node has the first node's owner name; for example
			// owners "a" and "b" leave it empty, while a single node always qualifies through the
			// size check.
			if (treeNodes.size() == 1 || treeNodes.stream().allMatch(x -> x.getOwnerName().equals(ownerName))) {
				DeploymentComponent deployComponent = new DeploymentComponent();
				deployComponent.setSouceSelectedGroupValue(ownerName, owner);
			}
		}
	}

	public abstract List<ModuleTreeNode> getSelectedModuleNodes();

	@Override
	public boolean canPerform() {

		if (super.canPerform()) {
			return canDeployNodes(getSelectedModuleNodes());
		}

		return false;
	}

	private boolean canDeployNodes(final List<ModuleTreeNode> nodes) {

		// A null or empty selection disables the action.
		if (nodes == null || nodes.isEmpty()) {
			return false;
		}

		for (ModuleTreeNode node : nodes) {
			// One node that cannot be deployed disables the action for the whole selection.
			if (!ModuleHelper.canDeploy(node)) {
				return false;
			}
		}

		return true;
	}

}
