package com.velnonex.ibis.configuration.utils.xpath;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.xpath.parser.XPathNode;
import com.velnonex.ibis.utils.xpath.parser.XPathVisitor;

import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.logging.log4j.Level;

/**
 * Visitor for XPath expressions, builds an AbstractBaseTreeModel of
 * {@link XPathStructureTreeNode}s
 */
public class XPathStructureTreeBuilder implements XPathVisitor {

  private final static IBISTracer Tracer = IBISTracer.getTracer(XPathStructureTreeBuilder.class);

  /**
   * Builds and returns a new AbstractBaseTreeModel of XPathStructureTreeNodes
   * from the given XPathNode
   *
   * @param node The XPathNode for which the AbstractBaseTreeModel should be
   *          built
   * @return The new tree model containing the structure of the given XPathNode,
   *         to be displayed in the XPathStructureTree
   */
  public AbstractBaseTreeModel<DefaultMutableTreeNode> buildTreeModel(XPathNode node) {
    // The node must not be null; buildTree passes null only to its own placeholder branch. A node
    // of type 0 is replaced by its first child, so it needs at least one child.
    XPathNode rootNodeToUse = node;
    // a node of parser node type 0 is replaced by its first child
    if (rootNodeToUse.getNodeTypeId() == 0) {
      rootNodeToUse = rootNodeToUse.getChild(0);
    }

    if (Tracer.isDebugEnabled()) {
      rootNodeToUse.dump("|", Tracer.getPrintStream(Level.DEBUG)); //$NON-NLS-1$
    }

    XPathStructureTreeNode root = new XPathStructureTreeNode(rootNodeToUse);
    AbstractBaseTreeModel<DefaultMutableTreeNode> treeModel = new AbstractBaseTreeModel<DefaultMutableTreeNode>(root) {

      @Override
      protected Class<DefaultMutableTreeNode> getNodeClass() {
        return DefaultMutableTreeNode.class;
      }
    };

    // The hidden root and its single child both wrap rootNodeToUse, because addNode adds a new
    // node for it under root. The first visible row is therefore the whole expression.
    visit(rootNodeToUse, root);

    return treeModel;
  }

  /**
   * Children are built before the new node is attached to parentNode. The method returns
   * parentNode, not the new node.
   */
  protected Object addNode(XPathNode node, XPathStructureTreeNode parentNode) {
    XPathStructureTreeNode xPathStructureTreeNode = new XPathStructureTreeNode(node);

    for (int ord = 0; ord < node.jjtGetNumChildren(); ord++) {
      XPathNode childNode = node.jjtGetChild(ord);

      addChildNode(node, childNode, ord, xPathStructureTreeNode);
    }

    parentNode.add(xPathStructureTreeNode);

    return parentNode;
  }

  protected Object addChildNode(XPathNode node, XPathNode childNode, int nodeIndex, XPathStructureTreeNode data) {
    return childNode.jjtAccept(this, data);
  }

  @Override
  public Object visit(XPathNode node, Object data) {
    return addNode(node, (XPathStructureTreeNode) data);
  }
}
