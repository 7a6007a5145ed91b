/*
 * A tree model bound to key manager comparison nodes. Its constructors differ in how the root is
 * created and whether the model asks nodes if they allow children.
 */
package com.velnonex.ibis.configuration.compare.tree.keymanager;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;

/**
 * Dedicated {@link AbstractBaseTreeModel} implementation for the {@link KeyManagerCompareTree}
 *
 */
public class KeyManagerCompareTreeModel extends AbstractBaseTreeModel<KeyManagerCompareTreeNode>{

	public KeyManagerCompareTreeModel() {
		super(new KeyManagerCompareTreeNode(null, true));
	}

	public KeyManagerCompareTreeModel(String rootNode) {
		// The labelled root is passed with asksAllowsChildren true, and the setter applies that
		// same setting again on the built model.
		super(new KeyManagerCompareTreeNode(rootNode), true);
		this.setAsksAllowsChildren(true);
	}

	public KeyManagerCompareTreeModel(KeyManagerCompareTreeNode rootNode) {
		super(rootNode);
	}

	public KeyManagerCompareTreeModel(KeyManagerCompareTreeNode root, boolean asksAllowsChildren) {
		super(root, asksAllowsChildren);
	}

	@Override
	protected Class<KeyManagerCompareTreeNode> getNodeClass() {
		return KeyManagerCompareTreeNode.class;
	}

}
