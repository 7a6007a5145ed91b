/*
 * Decides which nodes of a workflow or module tree stay visible by testing each node's type
 * against a fixed list of types to hide, so a filtering tree model can drop those nodes from view.
 */
package com.velnonex.ibis.configuration.workflowtool.trees;

import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.utils.StringUtil;

import javax.swing.tree.DefaultMutableTreeNode;

public class DiagramTypesFilter implements TreeFilter {

	/**
	 * Stored exactly as the constructor receives it, so later changes to the caller's array show
	 * up in accepts.
	 */
	private String[] workflowTypesToIgnore = null;

	public DiagramTypesFilter(String[] workflowTypesToIgnore) {
		this.workflowTypesToIgnore = workflowTypesToIgnore;
	}

	/**
	 * filters folder nodes, workflow nodes and module nodes
	 */
	public boolean accepts(DefaultMutableTreeNode treeNode) {
		if (treeNode instanceof WorkflowTreeNode) {
			WorkflowTreeNode node = (WorkflowTreeNode) treeNode;
			//hide workflow versions and tags
			if(node.isWorkflowVersion() || node.isWorkflowTag()){
				// Versions and tags are hidden whatever the ignore list holds.
				return false;
			}else{
				if(node.isWorkflow()){
					// A workflow node stays visible unless its workflow is one of the ignored
					// types; other workflow tree nodes are judged by their folder type instead.
					return !node.getWorkflow().isOfType(workflowTypesToIgnore);
				}else{
					return !node.isFolderOfType(workflowTypesToIgnore);
				}
			}
		} else if (treeNode instanceof ModuleTreeNode) {
			ModuleTreeNode node = (ModuleTreeNode) treeNode;
			// Module nodes and other module tree nodes are judged the same way, by whether their
			// plugin group is in the ignore list.
			if (node.isModule()) {
				return !StringUtil.isOneOf(node.getPluginGroup(), workflowTypesToIgnore);
			} else {
				return !StringUtil.isOneOf(node.getPluginGroup(), workflowTypesToIgnore);
			}
		}
		// Any other kind of node passes, so only workflow and module nodes can be hidden.
		return true;
	}
}
