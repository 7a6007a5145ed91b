package com.velnonex.ibis.configuration.utils.xpath;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.xpath.parser.UnparseVisitor;
import com.velnonex.ibis.utils.xpath.parser.XPathNode;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Represents a node in the XPathStructureTree
 */
public class XPathStructureTreeNode extends DefaultMutableTreeNode {

  private static final long serialVersionUID = 1L;

  /**
   * Both strings are computed together on first access and never recomputed, so they reflect the
   * node's position in the tree at that moment. A null value means not yet computed, while "" is a
   * valid computed context.
   */
  private String xPath;

  private String contextXPath;

  /**
   * The XPathNode corresponding to this node
   */
  private final XPathNode xPathNode;

  /**
   * "Constructor"
   *
   * @param xPathNode The XPathNode this TreeNode represents
   */
  public XPathStructureTreeNode(XPathNode xPathNode) {
    // The user object, which is the text shown in the tree, is the parser node's toString().
    super(getNodeName(xPathNode));
    this.xPathNode = xPathNode;
  }

  private static String getNodeName(XPathNode xPathNode) {
    return xPathNode.toString();
  }

  /**
   *
   * @return The XPathNode this TreeNode represents
   */
  public XPathNode getXPathNode() {
    return xPathNode;
  }

  /**
   *
   * @return The XPath expression this node represents, prefixed with its
   *         context XPath, if any
   */
  public String getXPathWithContext() {
    if ((xPath == null) || (contextXPath == null)) {
      initXPathAndContextString();
    }

    // Joining: context "/a" with "b" gives "/a/b"; context "/" with "b" gives "/b"; and an xPath
    // starting with "/" is appended without another slash.
    if (StringUtil.isSet(contextXPath)) {
      if (contextXPath.equals("/") || //$NON-NLS-1$
          xPath.startsWith("/")) { //$NON-NLS-1$
        return contextXPath + xPath;
      } else {
        return contextXPath + "/" + xPath; //$NON-NLS-1$
      }
    }

    return xPath;
  }

  /**
   *
   * @return The XPath expression this node represents, without its context
   *         XPath
   */
  public String getXPathWithoutContext() {
    if ((xPath == null) || (contextXPath == null)) {
      initXPathAndContextString();
    }
    return xPath;
  }

  /**
   *
   * @return The XPath expression which is used as context for the current
   *         XPathNode, or the empty string if there is none
   */
  public String getContextXPath() {
    if ((xPath == null) || (contextXPath == null)) {
      initXPathAndContextString();
    }
    return contextXPath;
  }

  private void initXPathAndContextString() {
    StringBuilder builder = new StringBuilder();
    UnparseVisitor visitor = new UnparseVisitor(builder);
    visitor.visit(xPathNode, null);
    xPath = builder.toString().trim();

    // Type 41 gets a leading "$". Type 24 is shown as the fixed step
    // "/descendant-or-self::node()", which starts with "/" and so is joined without an extra
    // slash.
    if (xPathNode.getNodeTypeId() == 41) {
      xPath = "$" + xPath; //$NON-NLS-1$
    } else if (xPathNode.getNodeTypeId() == 24) {
      xPath = "/descendant-or-self::node()"; //$NON-NLS-1$
    }

    if (isPathStepExpr(xPathNode)) {
      int childIndex = getParent().getIndex(this);
      // Contexts chain through the left siblings. For siblings a, b and c whose parent has no
      // context, b gets "a" and c gets "a/b".
      if (childIndex > 0) {
        // the previous sibling provides the context
        XPathStructureTreeNode previousSibling = (XPathStructureTreeNode) getParent().getChildAt(childIndex - 1);
        contextXPath = previousSibling.getXPathWithContext();
      } else {
        contextXPath = getContextXPathFromParentIfNeeded();
      }
    } else {
      contextXPath = getContextXPathFromParentIfNeeded();
    }
  }

  /**
   * Walks up the ancestors to the nearest path step node and derives the
   * context expression from it
   *
   * @return An appropriate context expression for the current node, or the
   *         empty string if no ancestor is a path step node
   */
  private String getContextXPathFromParentIfNeeded() {
    XPathStructureTreeNode node = this;
    while ((node.getParent() != null) && (node.getParent() instanceof XPathStructureTreeNode)) {
      XPathStructureTreeNode nodeChild = node;
      node = (XPathStructureTreeNode) node.getParent();

      // At the nearest ancestor that is a path step: if the search came up from a type-35 node,
      // that ancestor's first child, including its context, becomes the context. Otherwise the
      // ancestor's own context is used.
      if (isPathStepExpr(node.getXPathNode())) {
        if (nodeChild.getXPathNode().getNodeTypeId() == 35) {
          return ((XPathStructureTreeNode) node.getFirstChild()).getXPathWithContext();
        }
        return node.getContextXPath();
      }
    }
    return ""; //$NON-NLS-1$
  }

  /**
   *
   * @param xPathNode The node to check
   * @return {@code true} if xPathNode is of parser node type 25 or 24 and its
   *         parent is of node type 22; {@code false} otherwise
   */
  private static boolean isPathStepExpr(XPathNode xPathNode) {
    // This checks the parent in the parser tree, not the parent in the Swing tree.
    if ((xPathNode.getNodeTypeId() == 25) ||
        (xPathNode.getNodeTypeId() == 24)) {
      if (xPathNode.getParent() != null) {
        if (xPathNode.getParent().getNodeTypeId() == 22) {
          return true;
        }
      }
    }
    return false;
  }
}
