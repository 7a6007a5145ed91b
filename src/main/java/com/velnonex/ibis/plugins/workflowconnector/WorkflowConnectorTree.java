package com.velnonex.ibis.plugins.workflowconnector;

import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.DiagramTypesFilter;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.TreeLeafFilter;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeModel;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * This tree is used in the workflowConnector for showing local and server-side
 * workflows in a tree representation.
 */
public class WorkflowConnectorTree extends BaseWorkflowTree 
{
	/**
	 * Creates a new Tree which only displays workflows. This Tree will have
	 * the given name as Root element.
	 * 
	 * @param treeName the root caption
	 */
	public WorkflowConnectorTree(String treeName) 
	{
		super(treeName);
		
		// Both filters are set on the model in the constructor, so every tree built by this class
		// lists only workflows.
		WorkflowTreeModel workflowTreeModel = getTM();
		
		// creates a tree, only containing workflows
		workflowTreeModel.setLeafFilter(new WorkflowsLeafFilter());
		
		// The accepted diagram types are computed from I_Workflow.ALL_TYPES and the "technical"
		// type by StringUtil.remainder.
		workflowTreeModel.setFilter(
			new DiagramTypesFilter(
				StringUtil.remainder(
					new String[] { "technical" },
					I_Workflow.ALL_TYPES                     )));
	}
	
	/**
	 * Returns null when nothing is selected, when the lead selection is not a WorkflowTreeNode, or
	 * when it is not a workflow, such as a folder. With several nodes selected, only the lead
	 * selection counts.
	 */
	public WorkflowTreeNode getSelectedWorkflowTreeNode()
	{
		TreePath treePath = getLeadSelectionPath();
		
		if(treePath != null) 
		{
			Object selectedNodeObject = treePath.getLastPathComponent();
			
			if(selectedNodeObject instanceof WorkflowTreeNode)
			{
				WorkflowTreeNode workflowTreeNode 
					= (WorkflowTreeNode)selectedNodeObject;
				
				if(workflowTreeNode.isWorkflow())
				{
					return workflowTreeNode;
				}
			}
		} 
		
		return null;
	}
	
	public static class WorkflowsLeafFilter implements TreeLeafFilter 
		{
			/**
			 * Server workflow nodes are marked as leafs, so a workflow becomes
			 * a node that can be selected but not expanded.
			 */
			@Override
			public boolean isLeaf(TreeNode node) 
			{
				if (node instanceof ServerWorkflowTreeNode)
				{
						
				// A server workflow node counts as a leaf even when it has children; all other
				// nodes keep their own leaf state.
				return (((ServerWorkflowTreeNode)node).isWorkflow() || node.isLeaf());
				}
				else
				{
				return node.isLeaf();
				}
			}
		}
	
	@Override
	public String getComponentName() 
	{
		return "WorkflowConnector";
	}
}
