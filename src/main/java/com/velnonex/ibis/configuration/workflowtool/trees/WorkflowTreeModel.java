/*
 * Fixes FilterableTreeModel's node type to WorkflowTreeNode and adds a helper for appending
 * children.
 */
package com.velnonex.ibis.configuration.workflowtool.trees;

/**
 * Filterable model of the workflow (diagram) trees; its nodes are WorkflowTreeNodes.
 */
public class WorkflowTreeModel extends FilterableTreeModel<WorkflowTreeNode> {

	public WorkflowTreeModel(WorkflowTreeNode root) {
		super(root);
	}

	/** Inserts the node as the last child of the parent (and tells the tree). */
	public void insertNodeInto(WorkflowTreeNode newChild, WorkflowTreeNode parent) {
		// The index is the current child count, so a parent with 3 children gets the new node at
		// index 3.
		insertNodeInto(newChild, parent, parent.getChildCount());
	}

	@Override
	protected Class<WorkflowTreeNode> getNodeClass() {
		return WorkflowTreeNode.class;
	}
}
