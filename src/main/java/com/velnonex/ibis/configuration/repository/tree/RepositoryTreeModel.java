/*
 * Filterable model for the repository tree: it starts with a placeholder root built from a null
 * element and declares RepositoryTreeNode as its node type.
 */
package com.velnonex.ibis.configuration.repository.tree;

import com.velnonex.ibis.configuration.workflowtool.trees.FilterableTreeModel;

public class RepositoryTreeModel extends FilterableTreeModel<RepositoryTreeNode> {

  public RepositoryTreeModel() {
      // Create a dummy root node
      super(new RepositoryTreeNode(null));
  }

  @Override
  protected Class<RepositoryTreeNode> getNodeClass() {
    return RepositoryTreeNode.class;
  }

}
