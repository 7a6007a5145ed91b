/*
 * Abstract action that launches the compare wizard for one repository tree node as a
 * "repositoryinfo" compare. canPerform limits it to a single node outside the global area, not the
 * root, and neither named "Attic" nor directly under a node of that name. perform takes a folder
 * path and the owning user or group from the selected node. It bundles them with the nodes and
 * objects from the subclass's two abstract methods into a CompareInputData, which it hands to
 * LaunchCompareWizardAction.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.configuration.compare.CompareInputData;
import com.velnonex.ibis.configuration.compare.wizard.LaunchCompareWizardAction;
import com.velnonex.ibis.configuration.repository.tree.DirectoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.GroupTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTree;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeUtil;
import com.velnonex.ibis.configuration.repository.tree.RootTreeNode;
import com.velnonex.ibis.configuration.repository.tree.UserTreeNode;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.List;

public abstract class RepositoryCompareProcessEngineAction extends AbstractToolsetAction {

	/**
	 * Only the node's own name and its direct parent's name are compared with this, so nodes
	 * deeper below an attic pass this check.
	 */
	private static final String ATTIC = "Attic";
	private final RepositoryTree repositoryTree;
	
	public RepositoryCompareProcessEngineAction(RepositoryTree repositoryTree) {
		super(BasePanel.getLangString("OpenCompareVelnonexConfig"));
		this.repositoryTree = repositoryTree;
	}
	
	private RepositoryTree getRepositoryTree() {
		return repositoryTree;
	}


	/**
	 * Needs the base check and exactly one selected node, and all five exclusions must hold.
	 */
	public boolean canPerform() {
		if (super.canPerform() && (getRepositoryTree().getSelectedNodeCount() == 1)) {
			// get the selected node
			RepositoryTreeNode selectedNode = getRepositoryTree().getSelectedNodes().get(0);
			if(!RepositoryTreeUtil.isInsideGlobalDirectory(selectedNode)
					&& !ATTIC.equals(selectedNode.getName())
					&& !RepositoryTreeUtil.isGlobalNode((RepositoryTreeNode) selectedNode.getParent())
					&& !(selectedNode instanceof RootTreeNode) && !(selectedNode.getParent() != null && ATTIC.equals(((RepositoryTreeNode)selectedNode.getParent()).getName()))) {				
				return true;
			}			

		}
		
		return false;
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		
		// get the selected node and check it's type
		RepositoryTreeNode selectedTreeNode = getRepositoryTree().getSelectedNode();
		
		// Any of these may stay null and is passed into the input as null.
		String folderCompare = null;
		String userCompare = null;
		String groupCompare = null;
		
		if(selectedTreeNode instanceof DirectoryTreeNode) 
		{
			folderCompare = selectedTreeNode.getRepositoryPath();
			// The walk climbs to the first ancestor that is not a directory. For a directory two
			// levels below a user node, the directory's path becomes the folder and the user
			// node's name becomes the user. A null parent ends the loop and sets neither user nor
			// group.
			while (selectedTreeNode instanceof DirectoryTreeNode)
			{
				selectedTreeNode = (RepositoryTreeNode) selectedTreeNode.getParent();
			}
			if (selectedTreeNode instanceof UserTreeNode)
			{
				userCompare = selectedTreeNode.getName();
			} else if (selectedTreeNode instanceof GroupTreeNode)
			{
				groupCompare = selectedTreeNode.getName();
			}
		}
		else if (selectedTreeNode instanceof UserTreeNode)
		{
			userCompare = selectedTreeNode.getName();
		}
		else if (selectedTreeNode instanceof GroupTreeNode)
		{
			groupCompare = selectedTreeNode.getName();
		}
		else if (selectedTreeNode instanceof RootTreeNode)
		{
			//group compare
			groupCompare = selectedTreeNode.getRepositoryPath();
		}
		
		// get all selected nodes and objects
		List<RepositoryTreeNode> nodeList = getSelectedRepositoryTreeNodes();		
		// Both lists come from the subclass and are passed on unchanged.
		List<RepositoryObject> repositoryObjects = getSelectedRepositoryObjects();
		CompareInputData input = new CompareInputData();
		input.setCompareType("repositoryinfo");
		input.setCompareName(folderCompare);
		input.setCompareGroup(groupCompare);
		input.setCompareUser(userCompare);
		input.setTreeNodes(nodeList);
		input.setRepositoryObjects(repositoryObjects);
		LaunchCompareWizardAction compareAction = new LaunchCompareWizardAction(input);		
		// The wizard action is run directly with the same event.
		compareAction.actionPerformed(e);

	}

	public abstract List<RepositoryObject> getSelectedRepositoryObjects();
	public abstract List<RepositoryTreeNode> getSelectedRepositoryTreeNodes();
}
