/*
 * Wraps a RepositoryTree in a TreeDecorator that fills the panel centre. The status bar is shown
 * only for trees that allow multiple selection, and enabling is delegated to the decorator.
 */
package com.velnonex.ibis.configuration.repository.tree;

import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.tree.TreeDecorator;

import java.awt.BorderLayout;

public class RepositoryTreePanel extends IBISJPanel 
{

	private static final long serialVersionUID = 1L;
	private RepositoryTree repositoryTree = null;
	private TreeDecorator treeDecorator;

	public RepositoryTreePanel(RepositoryTree repositoryTree) 
	{
		super(new BorderLayout());
		this.repositoryTree = repositoryTree;
		this.init();
	}

	public void setRepositoryTreeEnabled(boolean enabled) 
	{
		// The decorator is created by init from the constructor, so it is non-null here.
		this.treeDecorator.setEnabled(enabled);
	}

	private void init() 
	{
		this.treeDecorator = new TreeDecorator(repositoryTree);
		this.treeDecorator.setShowStatusBar(!repositoryTree.isSingleSelection());
		this.add(this.treeDecorator, BorderLayout.CENTER);
	}
}
