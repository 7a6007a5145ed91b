package com.velnonex.ibis.configuration.user.trees.authorization;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Caches one authorisation tree node per right
 *
 *
 */
public class AuthorisationTreeNodeFactory {

	//key = right, value = tree node for that right
	private static final Map<String, AuthorisationTreeNode> AUTHORISATION_TREE_NODES = new LinkedHashMap<>();

	/**
	 * @see #getInstance(String, String)
	 */
	public static AuthorisationTreeNode getInstance(String right) {
		return getInstance(right, null);
	}

	/**
	 * Returns the authorisation tree node with a corresponding display label for the specified right.
	 * Once a node has been created for a right, its display label is kept and can be omitted
	 * (just use the single parameter method).
	 */
	public static AuthorisationTreeNode getInstance(String right, String displayLabel) {
		// The first call for a right fixes the label. Later labels are ignored, and a node first
		// made through getInstance(String) keeps a null label.
		AuthorisationTreeNode node = AUTHORISATION_TREE_NODES.get(right);
		if (node == null) {
			node = new AuthorisationTreeNode(right, displayLabel);
			AUTHORISATION_TREE_NODES.put(right, node);
		}
		return node;
	}

	public static void reset() {
		// Afterwards getInstance builds new nodes, while trees built earlier still hold the old
		// instances.
		AUTHORISATION_TREE_NODES.clear();
	}

	public static AuthorisationTreeNode[] getAuthorisationTreeNodes() {
		// LinkedHashMap returns the nodes in the order their rights were first requested.
		return AUTHORISATION_TREE_NODES.values().toArray(new AuthorisationTreeNode[AUTHORISATION_TREE_NODES.size()]);
	}

	/**
	 * Checks if the specified right is already present in the factory.
	 */
	public static boolean containsRight(String right) {
		return AUTHORISATION_TREE_NODES.containsKey(right);
	}
}
