package com.velnonex.ibis.configuration.workflowtool.trees;

/**
 * Filterable model of the workflow (diagram) trees; its nodes are WorkflowTreeNodes.
 */
public class WorkflowTreeModel extends FilterableTreeModel<WorkflowTreeNode> {

	public WorkflowTreeModel(WorkflowTreeNode root) {
		super(root);
	}

	@Override
	protected Class<WorkflowTreeNode> getNodeClass() {
		return WorkflowTreeNode.class;
	}
}
