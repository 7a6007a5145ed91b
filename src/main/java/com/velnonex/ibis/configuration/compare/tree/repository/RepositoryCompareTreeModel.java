/*
 * Filterable tree model for the compare view, rooted at a placeholder node with no XML element and
 * typed to RepositoryCompareTreeNode.
 */
package com.velnonex.ibis.configuration.compare.tree.repository;

import com.velnonex.ibis.configuration.workflowtool.trees.FilterableTreeModel;

public class RepositoryCompareTreeModel extends FilterableTreeModel<RepositoryCompareTreeNode> {


  public RepositoryCompareTreeModel() {
    super(new RepositoryCompareTreeNode(null));
  }

  @Override
  protected Class<RepositoryCompareTreeNode> getNodeClass() {
    return RepositoryCompareTreeNode.class;
  }
}
