/*
 * Tree model for the server comparison tree, whose nodes are all ServerConfigCompareTreeNode. The
 * constructors differ only in how the root is made and whether the model asks nodes if they allow
 * children.
 */
package com.velnonex.ibis.configuration.compare.tree;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;

/**
 * Base tree model for Server Configuration Tree
 */
public class ServerConfigCompareTreeModel extends AbstractBaseTreeModel<ServerConfigCompareTreeNode> {

  public ServerConfigCompareTreeModel() {
    // The root has a null name and is built with the node's two-argument constructor; the
    // single-argument base constructor is used.
    super(new ServerConfigCompareTreeNode(null, true));
  }

  public ServerConfigCompareTreeModel(String rootNode) {
    // Named root. Asking whether nodes allow children is turned on here.
    super(new ServerConfigCompareTreeNode(rootNode), true);
    setAsksAllowsChildren(true);
  }

  public ServerConfigCompareTreeModel(ServerConfigCompareTreeNode rootNode) {
    super(rootNode);
  }

  public ServerConfigCompareTreeModel(ServerConfigCompareTreeNode root, boolean asksAllowsChildren) {
    super(root, asksAllowsChildren);
  }

  @Override
  protected Class<ServerConfigCompareTreeNode> getNodeClass() {
    // Tells the base model which node type it holds.
    return ServerConfigCompareTreeNode.class;
  }
}
