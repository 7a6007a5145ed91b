package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeUtil;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.wizards.deployments.panels.DeploymentComponent;
import com.velnonex.ibis.configuration.wizards.deployments.repository.RepositoryDeploymentWizard;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Opens the repository deployment wizard for the selected nodes; subclasses supply the nodes and
 * objects.
 */
public abstract class RepositoryDeployAction extends AbstractToolsetAction {
	
	public RepositoryDeployAction() {
		super(BasePanel.getLangString("Repository.Deploy.ContextMenu"));
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		List<RepositoryTreeNode> nodeList = getSelectedRepositoryTreeNodes();

		// create and show wizard
		if ((nodeList == null) || nodeList.isEmpty()) {
			return;
		}

		RepositoryDeploymentWizard wizard = new RepositoryDeploymentWizard(nodeList, getSelectedRepositoryObjects());
		// set the source selected groups before showing the wizard
		setSourceSelectedGroup(nodeList);
		wizard.showWizard();
	}

	/**
	 * show the save and preselect option is enable or not if enabled remember last
	 * saved values other wise set the repository selected group as the source
	 * selected group
	 * 
	 * @param treeNodes
	 */
	private void setSourceSelectedGroup(List<RepositoryTreeNode> treeNodes) {
		boolean isSaveAndPreselectDeploymentEnabled = WorkSpace
				.getBooleanProperty(WorkbenchDiagramDesignerOptions.SaveAndPreselectDeployment);
		// The shared static value is reset first so a previous run's group never carries over; it
		// stays empty while the save-and-preselect option is on.
		DeploymentComponent.SOURCE_SELECTED_GROUP = "";

		if (!isSaveAndPreselectDeploymentEnabled && treeNodes != null) {
			// get the owner of the first selected component
			WorkflowAndModuleOwner owner = treeNodes.get(0).getOwner();
			DeploymentComponent deployComponent = new DeploymentComponent();
			if (owner != null) {
				String newOwnerName = getValidOwnerName(owner);
				// With several nodes the group is set only when every node resolves to the same
				// owner name; otherwise it stays empty.
				if (treeNodes.size() == 1) {
					deployComponent.setSouceSelectedGroupValue(newOwnerName, owner);
				} else {
					setValueForMulitpleNode(treeNodes, owner, deployComponent, newOwnerName);
				}
			} else {
				DeploymentComponent.SOURCE_SELECTED_GROUP = "Global";
			}
		}
	}

	private void setValueForMulitpleNode(List<RepositoryTreeNode> treeNodes, WorkflowAndModuleOwner owner,
			DeploymentComponent deployComponent, String newOwnerName) {
		// if selected component is multiple , check the owner of each component and set
		// as source
		// selected group only if all components belong to same owner
		boolean sameOwnerName = true;
		// check with all the other owner
		for (RepositoryTreeNode repoTreeNode : treeNodes) {
			// Nodes are compared by resolved name, and the loop includes the first node, which
			// always matches.
			if (!newOwnerName.equals(getValidOwnerName(repoTreeNode.getOwner()))) {
				sameOwnerName = false;
				break;
			}
		}
		if (sameOwnerName) {
			deployComponent.setSouceSelectedGroupValue(newOwnerName, owner);
		}
	}

	/**
	 * get the name of owner either CurrentUser name or his Group name or
	 * superUsrGroup name based on the created or last changed owner of the
	 * component
	 * 
	 * @param owner
	 * @return returns empty string if owner not found
	 */
	private String getValidOwnerName(WorkflowAndModuleOwner owner) {
		// Maps the owner kind to the current user's own name, group or super group, not to a
		// stored owner name; e.g. every user-owned node maps to the same current user name.
		// Unknown kinds map to "".
		if (owner.isUser()) {
			return CurrentUser.getName();
		} else if (owner.isUserGroup()) {
			return CurrentUser.getGroup();
		} else if (owner.isSuperUserGroup()) {
			return CurrentUser.getSuperGroup();
		} else {
			return "";
		}
	}

	@Override
	public boolean canPerform() {
		// Requires a non-empty selection lying entirely inside or entirely outside the global
		// tree, with no node in the attic or at the root, and every node deployable.
		if (super.canPerform() && (getSelectedRepositoryTreeNodes() != null) && !getSelectedRepositoryTreeNodes().isEmpty()) {
			// get all selected nodes
			List<RepositoryTreeNode> selectedNodes = getSelectedRepositoryTreeNodes();
			
			//check for nodes from the same tree
			if (insideOneTree(selectedNodes)) {
				return  !(RepositoryTreeUtil.isInsideAtticDirectory(selectedNodes))
						&& !RepositoryTreeUtil.isRootNode(selectedNodes)
						&& canDeploy(selectedNodes);
			} else {
				// Each call that finds nodes from both trees also shows this warning.
				IBISMessage.getInstance().showWarning(getLangString("RepositoryDeployPathsSeparate"), getLangString("Warning"));
				return false;
			}
		}

		return false;
	}

	/* check there are only nodes from the same tree */
	private boolean insideOneTree(List<RepositoryTreeNode> selectedNodes) {
		// A single node always passes; otherwise every node's insideGlobal must equal the first
		// node's.
		if (selectedNodes.size() == 1) {
			return true;
		} else {
			boolean insideGlobal = selectedNodes.get(0).insideGlobal();
			for (RepositoryTreeNode repositoryTreeNode : selectedNodes) {
				if (repositoryTreeNode.insideGlobal() != insideGlobal) {
					return false;
				}
			}
			return true;
		}
	}

	/* check nodes for deploy permission */
	private boolean canDeploy(List<RepositoryTreeNode> selectedNodes) {
		// An empty or null list is never deployable.
		if ((selectedNodes == null) || selectedNodes.isEmpty()) {
			return false;
		}
		for (RepositoryTreeNode selectedNode : selectedNodes) {
			if (! RepositoryUtils.canDeploy(selectedNode)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 
	 * @return list of selected RepositoryObjects (not guaranteed to be !=
	 *         null)
	 */
	public abstract List<RepositoryObject> getSelectedRepositoryObjects();
	
	/**
	 * 
	 * @return list of selected RepositoryTreeNodes (not guaranteed to be !=
	 *         null)
	 */
	public abstract List<RepositoryTreeNode> getSelectedRepositoryTreeNodes();
	
}
