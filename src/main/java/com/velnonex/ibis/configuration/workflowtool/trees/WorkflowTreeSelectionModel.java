/*
 * Limits multi-selection in workflow trees to nodes of the same kind as the lead node: group
 * folders with group folders, workflows with workflows, and versions with versions. The
 * constructor enables discontiguous selection. setSelectionPaths checks each path on its own
 * against the lead path, while addSelectionPaths accepts or rejects a whole batch based on its
 * first path.
 */
package com.velnonex.ibis.configuration.workflowtool.trees;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

/**
 * this class handles the selection modes of the workflowTrees
 * allowed are: multiple selection for nodes of the same kind only
 * (workflow group folders, workflows or workflow versions)
 *
 */
public class WorkflowTreeSelectionModel extends DefaultTreeSelectionModel {

	public WorkflowTreeSelectionModel() {
		super();
		setSelectionMode(DISCONTIGUOUS_TREE_SELECTION);
	}

	@Override
    public void setSelectionPaths(TreePath[] paths) {
    	if(paths == null){// according to specification selection is cleared
    		super.setSelectionPaths(paths);
    		return;
    	}
    	// An empty or single-path selection passes unchanged, since it cannot mix kinds.
    	if (paths.length < 2) {
    		super.setSelectionPaths(paths);
    		return;
    	}
		if(leadPath == null){// no lead path -> selection stays unchanged
    		return;
    	}
		WorkflowTreeNode lastNode = (WorkflowTreeNode)leadPath.getLastPathComponent();
		TreePath[] newPaths = new TreePath[paths.length];
		// Each path is checked against the lead node, and an accepted path keeps its index in
		// newPaths.
		for (int x = 0; x < paths.length; x++) {
			WorkflowTreeNode currNode = (WorkflowTreeNode)paths[x].getLastPathComponent();

			if (canSelectTreeNodeCombination(lastNode, currNode))
				newPaths[x] = paths[x];
		}
		super.setSelectionPaths(newPaths);
    }

	@Override
    public void addSelectionPaths(TreePath[] paths) {
    	if(paths.length == 0){
    		return;
    	}
    	// Without a lead path the first path becomes the reference, so it is compared with itself.
    	TreePath lastPath = leadPath;
    	WorkflowTreeNode lastNode = null;
    	if(lastPath == null){
    		lastPath  = paths[0];
    	}
    	lastNode = (WorkflowTreeNode)lastPath.getLastPathComponent();
		WorkflowTreeNode currNode = (WorkflowTreeNode)paths[0].getLastPathComponent();

		// Only the first path is checked; the batch is either added whole or not at all.
		if (!canSelectTreeNodeCombination(lastNode, currNode))
			return;
		super.addSelectionPaths(paths);
    }

	/**
	 * Example: a lead workflow with a version node gives false, while two version nodes give true.
	 */
	private boolean canSelectTreeNodeCombination(WorkflowTreeNode lastNode, WorkflowTreeNode currNode) {
		if (isWorkflowGroup(lastNode, currNode))
			return true;
		else if (isWorkflowOrVersion(lastNode)) {
			if((lastNode.isWorkflow() && currNode.isWorkflow()) ||
					(lastNode.isWorkflowVersion() && currNode.isWorkflowVersion()) )
			return true;
		}
		else if (isWorkflowGroup(lastNode, currNode) || isWorkflowOrVersion(lastNode))
			return true;
		return false;
	}

	private boolean isWorkflowGroup(WorkflowTreeNode lastNode, WorkflowTreeNode currNode) {
		return lastNode.isWorkflowGroupFolder() && currNode.isWorkflowGroupFolder();
	}

	private boolean isWorkflowOrVersion(WorkflowTreeNode node) {
		return node.isWorkflow() || node.isWorkflowVersion();
	}
}
