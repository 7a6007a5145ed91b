/*
 * Limits multi-selection in the user tree to named user leaves that share the lead node's parent;
 * single selections pass through unchanged. setSelectionPaths filters each path against the lead
 * path. addSelectionPaths accepts or rejects the whole batch based on the first path alone.
 */
package com.velnonex.ibis.configuration.user.trees.users;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

public class UserTreeSelectionModel extends DefaultTreeSelectionModel {

	/**
	 * Bei Mehrfachselektion werden nur User mit dem gleichen Elternknoten wie der Lead-Pfad uebernommen.
	 */
	@Override
	public void setSelectionPaths(TreePath[] paths) {

		if (paths == null || paths.length < 2) {
			super.setSelectionPaths(paths);
			return;
		}

		// With several paths but no lead path, the call is ignored and the current selection stays
		// as it was.
		if (leadPath == null) {
			return;
		}

		UserTreeNode lastNode = (UserTreeNode) leadPath.getLastPathComponent();
		UserTreeNode currNode = null;

		// Rejected positions stay null, so the array keeps the same length and order as paths.
		TreePath[] newPaths = new TreePath[paths.length];
		for (int x = 0; x < paths.length; x++) {

			currNode = (UserTreeNode) paths[x].getLastPathComponent();

			if (canSelected(lastNode, currNode)) {
				newPaths[x] = paths[x];
			}
		}

		super.setSelectionPaths(newPaths);
	}

	/**
	 * Neue Selektionen duerfen nur innerhalb der gleichen Ebene erfolgen
	 */
	@Override
	public void addSelectionPaths(TreePath[] paths) {

		if (paths.length == 0) {
			return;
		}

		// Without a lead path, the first new path is checked against itself. Only its own name and
		// leaf status then decide, since the parent always matches.
		TreePath lastPath = leadPath;
		UserTreeNode lastNode = null;

		if (lastPath == null) {
			lastPath = paths[0];
		}

		lastNode = (UserTreeNode) lastPath.getLastPathComponent();
		UserTreeNode currNode = (UserTreeNode) paths[0].getLastPathComponent();

		if (!canSelected(lastNode, currNode)) {
			return;
		}

		super.addSelectionPaths(paths);
	}

	/**
	 * The reference node must be a named leaf, and the candidate must share its parent and have a
	 * name; the candidate's leaf status is not checked. For example, with lead "anna" under group
	 * A, "bob" under A passes and "carl" under group B fails.
	 */
	private boolean canSelected(UserTreeNode lastNode, UserTreeNode currNode) {
		
		if (lastNode.getUserName() == null
				|| lastNode.getUserName().length() == 0) {
			return false;
		}

		if (!lastNode.isLeaf()) {
			return false;
		}

		if (!lastNode.getParent().equals(currNode.getParent())) {
			return false;
		}

		if (currNode.getUserName() == null
				|| currNode.getUserName().length() == 0) {
			return false;
		}

		return true;
	}
}
