/*
 * Tree model for the diagram comparison tree, typed to DiagramCompareTreeNode.
 */
package com.velnonex.ibis.configuration.compare.tree.diagrams;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;

public class DiagramCompareTreeModel extends AbstractBaseTreeModel<DiagramCompareTreeNode> {

	public DiagramCompareTreeModel() {
		// The default root has no user object and allows children, so type nodes can be inserted
		// beneath it.
		super(new DiagramCompareTreeNode(null, true));
	}

	public DiagramCompareTreeModel(DiagramCompareTreeNode rootNode) {
		super(rootNode);
	}

	public DiagramCompareTreeModel(DiagramCompareTreeNode root, boolean asksAllowsChildren) {
		super(root, asksAllowsChildren);
	}

	@Override
	protected Class<DiagramCompareTreeNode> getNodeClass() {
		return DiagramCompareTreeNode.class;
	}

}
