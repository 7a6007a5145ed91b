/*
 * Callback for a chosen repository node, in plain and forced forms.
 */
package com.velnonex.ibis.configuration.repository.tree;

public interface RepositoryTreeSelectionListener 
{
	void justSelected(RepositoryTreeNode treeNode);

	void justSelectedForce(RepositoryTreeNode treeNode);
}
